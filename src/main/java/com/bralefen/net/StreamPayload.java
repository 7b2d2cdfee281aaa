/*
 * Mutable holder pairing a name, a byte length and a stream.
 */
package com.bralefen.net;

import java.io.InputStream;

public class StreamPayload {
    public String name;

    public long length;

    public InputStream stream;
}
