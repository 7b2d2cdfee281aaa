package com.syronix.android.reshape.effect;

/**
 * A filter whose effect strengths are set by index (0 ALL_ONE … 5 SLIM_CHEST).
 */
public interface StrengthFilter {
    /**
     * The index follows the order named above, from 0 to 5.
     */
    void setStrength(int index, float strength);
}
