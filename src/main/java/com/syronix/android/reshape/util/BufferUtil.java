package com.syronix.android.reshape.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtil {

    /** A direct, native-order buffer holding the values, positioned at 0, as GL attributes need. */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // Four bytes per float; direct and in native order, so GL can read it in place.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
