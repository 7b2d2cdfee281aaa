package com.syronix.android.moji.modeui;

/**
 * Small bit set of a preview switch: bit 1 a camera switch, bit 2 a mode switch, bit 16 waiting for
 * the first frame after it. The bits are independent, so setting one never clears another.
 */
public final class ModeFlags {
    private int flags = 0;

    public void markCameraSwitch() {
        flags = flags | 1;
    }

    public void markModeSwitch() {
        flags = flags | 2;
    }

    public void markAwaitingFrame() {
        flags = flags | 16;
    }

    /**
     * Clears only the waiting bit (16) and leaves bits 1 and 2 as they are.
     */
    public void clearAwaitingFrame() {
        flags = (flags & ~16);
    }

    public void reset() {
        flags = 0;
    }

    public boolean isAwaitingFrame() {
        return (flags & 16) == 16;
    }

    public boolean isCameraSwitch() {
        return (flags & 1) == 1;
    }

    public boolean isModeSwitch() {
        return (flags & 2) == 2;
    }

    /**
     * True only when no bit is set, including after reset.
     */
    public boolean isEmpty() {
        return flags == 0;
    }
}
