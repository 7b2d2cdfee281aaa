/*
 * Checks two helpers against hand-built input. GZipUtils must return the same JSON text from a
 * gzip-compressed HTTP entity and from an uncompressed stream, and MD5Utils must give lowercase
 * hex digests for both string and byte input.
 */
package com.qihoo.utils;

import static org.junit.Assert.assertEquals;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GZipMd5Test {

    @Test
    public void gzipAndPlainBodiesReadAsText() throws Exception {
        // The non-ASCII name checks UTF-8 decoding, and the 500 appended numbers make the body
        // close to two thousand characters long.
        StringBuilder json = new StringBuilder("{\"name\":\"美颜\",\"items\":[");
        for (int i = 0; i < 500; i++) json.append(i).append(',');
        json.append("0]}");
        byte[] plain = json.toString().getBytes("utf-8");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream through try-with-resources writes its trailer, so the compressed
        // bytes are complete before they are read below.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(plain);
        }

        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new ByteArrayEntity(zipped.toByteArray()));
        assertEquals(json.toString(), GZipUtils.getJsonStringFromGZIPHttpResponse(response));
        // The uncompressed bytes go through the stream reader, and the test expects them back
        // unchanged as well.
        assertEquals(json.toString(), GZipUtils.getJsonStringFromGZIPInputStream(new ByteArrayInputStream(plain)));
    }

    @Test
    public void md5IsZeroPaddedHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.encode(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.encode("abc".getBytes()));
    }
}
