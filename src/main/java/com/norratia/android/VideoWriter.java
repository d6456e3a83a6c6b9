/*
 * Wraps MediaCodec H.264 and AAC encoders and feeds their output into a Video's MediaMuxer, with
 * subclasses supplying frames through writeFrame and the on* hooks. setupEncoders must run before
 * startEncoding, which starts the codecs and an EncoderThread. encodeFrame then hands frames to
 * the subclass and requests drains, and queueAudioSamples pulls PCM from Norratia into the audio
 * encoder. drainEncoders collects each encoder's output format and uses maybeStartMuxer to start
 * the muxer. Until onFormatReady sets muxerReady, encoded output is dropped; after that it is
 * written through Video. stopEncoding signals end of stream, waits for the thread and marks the
 * Video finished.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is the superclass for the Android API, all it does is provide the 
 * boilerplate for MediaCodec video recording.
 *
 */
class VideoWriter {

    /**
     * running is true only between a completed startEncoding and stopEncoding; paused makes
     * isRecording false, so frames are dropped without stopping the codecs.
     */
    protected boolean running;
    protected boolean paused;
    private Video video;
    private MediaFormat videoFormat;

    MediaCodec videoEncoder;
    /**
     * Shared by drainVideo and drainAudio, each of which reloads it from its own encoder before
     * indexing.
     */
    private ByteBuffer[] outputBuffers;
    private boolean hasAudio;

    // audio track
    MediaCodec audioEncoder;
    /**
     * The output formats stay null until the matching encoder reports INFO_OUTPUT_FORMAT_CHANGED,
     * and startEncoding resets them for every recording.
     */
    private MediaFormat audioOutputFormat;
    private MediaFormat videoOutputFormat;
    /**
     * Counts audio frames queued so far, and it is the only source of audio timestamps.
     */
    private int audioSampleCount;

    private EncoderThread encoderThread;
    /**
     * muxerStarted means the start request was passed to the encoder thread; muxerReady means
     * onFormatReady has actually started the Video muxer, and only then are samples written.
     */
    private boolean muxerStarted, muxerReady;
    boolean videoEnded, audioEnded;

    VideoWriter() {
    }

    /**
     * Video is H.264 from a Surface at 30 fps, with a key frame every 10 seconds and the bitrate
     * taken from Norratia. On any video failure this returns with videoEncoder null and hasAudio
     * unchanged.
     */
    final void setupEncoders(int width, int height, boolean audio, boolean watermark) throws IOException {
        // Only the video encoder is mandatory, because startEncoding calls videoEncoder.start()
        // without a null check.
        videoEncoder = MediaCodec.createEncoderByType("video/avc");
        if (videoEncoder == null) {
            System.out.println("Norratia: video codec could not construct.");
            return;
        }

        videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitrate());
        videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, 30f);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        try {
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            videoEncoder.release();
            videoEncoder = null;
            System.out.println("Norratia: video codec could not construct.");
            return;
        }
        // When audio setup fails, the early return leaves hasAudio false, so recording continues
        // video-only.
        onConfigured(true);

        if (audio) {
            // Success is judged from audioEncoder rather than the returned boolean, because a
            // failed configure sets audioEncoder back to null.
            configureAudioEncoder("audio/mp4a-latm", KC_AUDIO_SAMPLING_FREQUENCY, CHANNEL_COUNT);
            if (audioEncoder == null) {
                System.out.println("Norratia: audio codec requested but unavailable.");
                return;
            }
        }

        this.hasAudio = audio;
    }

    protected void onConfigured(boolean video) {
    }

    final void setVideo(Video video) {
        this.video = video;
    }

    /**
     * Collects the encoders in two passes, counting them and then filling the array. It then tries
     * each encoder that lists mimeType and configures it for 24000 Hz stereo at 48000 bps. If
     * configure throws, that codec is released and the search moves on, so the first encoder that
     * configures wins.
     */
    private boolean configureAudioEncoder(String mimeType, int sampleRate, int channelCount) throws IOException {
        // Find an encoder for the specified MIME type.
        MediaCodecInfo[] infos;
        int numCodecs = MediaCodecList.getCodecCount();
        int encoderCount = 0;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo current = MediaCodecList.getCodecInfoAt(i);
            if (current.isEncoder()) {
                encoderCount++;
            }
        }
        infos = new MediaCodecInfo[encoderCount];
        int index = 0;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo current = MediaCodecList.getCodecInfoAt(i);
            if (current.isEncoder()) {
                infos[index++] = current;
            }
        }
        for (int i = 0; i < infos.length; ++i) {
            MediaCodecInfo current = infos[i];
            if (!current.isEncoder()) {
                continue;
            }
            String name = current.getName();
            String[] types = current.getSupportedTypes();
            for (int j = 0; j < types.length; ++j) {
                String type = types[j];
                if (type.equals(mimeType)) {
                    audioEncoder = MediaCodec.createByCodecName(name);
                    MediaFormat format = MediaFormat.createAudioFormat(type, KC_AUDIO_SAMPLING_FREQUENCY, CHANNEL_COUNT);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                    try {
                        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        audioEncoder.release();
                        audioEncoder = null;
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    protected void onRecordingStarted() {
    }

    public final void startEncoding() {
        synchronized (this) {
            // A second start while running does nothing, so the codecs are never started twice.
            if (running) return;
        	videoEncoder.start();
            if (audioEncoder != null) audioEncoder.start();
            audioSampleCount = 0;
            videoOutputFormat = audioOutputFormat = null;
            muxerReady = muxerStarted = false;
            encoderThread = new EncoderThread(this);
            encoderThread.start();
            // running is set only after the thread is ready. encodeFrame checks it under the same
            // lock, so no frame can reach writeFrame or requestDrain before the thread exists.
            encoderThread.waitUntilReady();
            onRecordingStarted();
            running = true;
            paused = false;
        }
    }

    public final void pauseRecording() {
    	paused = true;
    }
    
    public final void resumeRecording() {
    	onResume();
    	paused = false;
    }
    
    protected void onResume() {
    }

	protected void onPause() {
	}

    /**
     * onPause runs first, then both codecs are stopped, released and nulled. If the video stop
     * throws, the audio encoder is left unreleased.
     */
    final void releaseCodecs() {
        synchronized (this) {
            onPause();
            try {
                if (videoEncoder != null) {
                    videoEncoder.stop();
                    videoEncoder.release();
                    videoEncoder = null;
                }
                if (audioEncoder != null) {
                    audioEncoder.stop();
                    audioEncoder.release();
                    audioEncoder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopEncoding(boolean cleanup) {
        synchronized (this) {
            if (!running)
                return;
            // Cleared first, so that encodeFrame calls waiting on this lock find isRecording false
            // afterwards and queue nothing after the end of stream.
            running = false;

            if (cleanup) encoderThread.requestDrain();
            encoderThread.signalEndOfStream();
            encoderThread.waitForCompletion();
            // The thread is quit only after waitForCompletion returns, so the end-of-stream
            // samples have had their chance to be drained.
            encoderThread.quitSafely();

            video.finished = true;
            onStop();

            if (Norratia.circularBufferMode) Norratia.setCircularBufferEnabled(false);
        }
    }

    protected void onStop() {
    }

    final void stopCodecs() {
        try {
            videoEncoder.stop();
            if (audioEncoder != null) audioEncoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void finishMuxer() {
        // The muxer is stopped before getDuration is read, and stopMuxer also writes the thumbnail
        // and notifies the listener.
        video.stopMuxer();
       	video.duration = getDuration();
    }

    protected double getDuration() {
    	return 0.0;
    }
    
    protected boolean isRecording() {
    	return running && !paused;
    }
    
    final boolean encodeFrame(FrameEvent frame) {
        synchronized (this) {
        	// The timestamp is in nanoseconds and is taken before the recording check, so it marks
        	// when the frame arrived rather than when the lock was won.
        	long pts = System.nanoTime();
        	if (isRecording()) {
                encoderThread.requestDrain();
        		return writeFrame(frame.getFrame(), pts);
        	}
        }
        return false;
    }

    /**
     * The base class writes nothing and reports false; subclasses supply the real frame path.
     */
    boolean writeFrame(FrameData frame, long pts) {
    	return false;
    }
    
    static void queueFrame(FrameData frame, boolean eos) {
    	frame.owner.submit(eos, frame.data);
    }
    
    final void queueAudioSamples(int length) {
        ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();

        int queued = 0;
        // At most 10 dequeue attempts of 100 µs each, so fewer than length bytes may be queued
        // when no input buffer is free. With length 8192 and buffers of 4096, two buffers are
        // used, at pts 0 and 1024 frames × 1e6 / 24000 = 42666 µs.
        for (int i = 0; queued < length && i < 10; i++) {
            int index = audioEncoder.dequeueInputBuffer(100);
            if (index < 0) continue;
            ByteBuffer buf = inputBuffers[index];
            int queue = length - queued;
            if (queue > buf.capacity())
                queue = buf.capacity();
            // Each frame is taken as 4 bytes, which is what advances audioSampleCount and so the
            // next pts.
            int samples = queue / 4;
            Norratia.obtainAudioBytes(buf, queue);
            // pts is in microseconds: after 24000 frames it is 1,000,000, one second.
            long pts = (long) (audioSampleCount * 1e6 / KC_AUDIO_SAMPLING_FREQUENCY);
            audioEncoder.queueInputBuffer(index, 0, queue, pts, 0);
            audioSampleCount += samples;
            queued += queue;
        }
    }

    /**
     * With audio, the muxer waits until both formats are known, because tracks cannot be added
     * after it starts.
     */
    private void maybeStartMuxer() {
        if (muxerStarted) return;
        if (hasAudio) {
            if (audioOutputFormat != null && videoOutputFormat != null) {
                encoderThread.startMuxer(videoOutputFormat, audioOutputFormat);
                muxerStarted = true;
            }
        } else {
            if (videoOutputFormat != null) {
                encoderThread.startMuxer(videoOutputFormat, null);
                muxerStarted = true;
            }
        }
    }

    /**
     * Called with the formats passed to encoderThread.startMuxer. Setting muxerReady here is what
     * lets the drain methods begin writing.
     */
    final void onFormatReady(MediaFormat videoOutputFormat, MediaFormat audioOutputFormat) {
        video.startMuxer(videoOutputFormat, audioOutputFormat);
        muxerReady = true;
    }

    final void drainEncoders() {
        if (hasAudio) {
            // Before any format is known, both encoders are drained so that each can report its
            // output format. After that, video is drained only once the audio format exists and
            // audio only once the video format exists.
            if (audioOutputFormat == null && videoOutputFormat == null) {
                drainVideo();
                drainAudio();
            } else {
                if (audioOutputFormat != null) drainVideo();
                if (videoOutputFormat != null) drainAudio();
            }
        } else {
            drainVideo();
        }
    }

    private void drainVideo() {
        outputBuffers = videoEncoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Takes at most two results per call with a zero timeout, so one drain never blocks the
        // encoder thread for long.
        for (int i = 0; i < 2; i++) {
            int index = videoEncoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = videoEncoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                videoOutputFormat = videoEncoder.getOutputFormat();
                maybeStartMuxer();
                return;
            } else if (index >= 0) {
                // Output that arrives before the muxer is ready is released unwritten, which means
                // those frames are not in the file.
                if (!muxerReady) {
                    videoEncoder.releaseOutputBuffer(index, false);
                    return;
                }
                ByteBuffer encodedBuffer = outputBuffers[index];
                if (Norratia.circularBufferMode) Norratia.setCircularBufferEnabled(true);
                video.writeVideoSample(encodedBuffer, info);
                videoEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    videoEnded = true;
                    return;
                }
            }
        }
    }

    private void drainAudio() {
        outputBuffers = audioEncoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Unlike video, this keeps dequeuing until the codec has nothing more, a format change or
        // end of stream.
        while (true) {
            int index = audioEncoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = audioEncoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                audioOutputFormat = audioEncoder.getOutputFormat();
                maybeStartMuxer();
                return;
            } else if (index >= 0) {
                if (!muxerReady) {
                    audioEncoder.releaseOutputBuffer(index, false);
                    return;
                }
                ByteBuffer encodedBuffer = outputBuffers[index];
                video.writeAudioSample(encodedBuffer, info);
                audioEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    audioEnded = true;
                    return;
                }
            }
        }
    }

    final static int CHANNEL_COUNT = 2;
    final static int KC_AUDIO_SAMPLING_FREQUENCY = 24000;
    public final boolean isRunning() {
        return running;
    }
}
