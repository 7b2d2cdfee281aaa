package com.syronix.android.moji.modeui;

/**
 * Small bit set; bits 1, 2 and 16 are independent, so setting one never clears another.
 */
public final class ModeFlags {
    private int flags = 0;

    public void setFlagOne() {
        flags = flags | 1;
    }

    public void setFlagTwo() {
        flags = flags | 2;
    }

    public void setHeld() {
        flags = flags | 16;
    }

    /**
     * Clears only bit 16 and leaves bits 1 and 2 as they are.
     */
    public void clearHeld() {
        flags = (flags & ~16);
    }

    public void reset() {
        flags = 0;
    }

    public boolean isHeld() {
        return (flags & 16) == 16;
    }

    public boolean isFlagOne() {
        return (flags & 1) == 1;
    }

    public boolean isFlagTwo() {
        return (flags & 2) == 2;
    }

    /**
     * True only when no bit is set, including after reset.
     */
    public boolean isEmpty() {
        return flags == 0;
    }
}
