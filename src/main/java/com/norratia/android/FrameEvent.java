package com.norratia.android;

/**
 * A frame handed in by the game, on its way to the writer.
 */
final class FrameEvent {
    private final FrameData frame;

    FrameEvent(FrameData frame) {
        this.frame = frame;
    }

    FrameData getFrame() {
        return frame;
    }
}
