/*
 * Request body that streams either a file or an InputStream to the sink in chunks of at most
 * bufferSize bytes. After each chunk it reports the cumulative byte count to the listener.
 * contentLength reports the file's length, or the length passed to the stream constructor. writeTo
 * resets the count each time it runs.
 */
package com.bralefen.net.request;

import b.ab;
import b.v;

import c.l;
import c.s;

import java.io.File;
import java.io.InputStream;

public class ProgressRequestBody extends ab {
    private ProgressListener listener;
    private File file;
    private InputStream inputStream;
    private int bufferSize = 1024;
    private long bytesWritten;
    private long fileSize;
    private v mediaType;
    public ProgressRequestBody(v mediaType, File file, ProgressListener listener) {
        super();
        this.mediaType = mediaType;
        this.file = file;
        if (file != null) {
            // A null file leaves fileSize at 0.
            this.fileSize = file.length();
        }
        this.listener = listener;
    }

    public ProgressRequestBody(v mediaType, InputStream inputStream, long length, ProgressListener listener) {
        super();
        this.mediaType = mediaType;
        this.inputStream = inputStream;
        this.listener = listener;
        // length is used as given; done becomes true only if the bytes read match it exactly.
        this.fileSize = length;
    }

    @Override
    public long contentLength() {
        return fileSize;
    }

    @Override
    public v contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(c.d bufferedSink) {
        try {
            bytesWritten = 0L;
            s source = null;
            // A missing file or a null stream leaves source null, and nothing is written.
            if (file != null && file.exists()) {
                source = l.a(file);
            }
            if (inputStream != null) {
                source = l.a(inputStream);
            }
            long read = 0;
            if (source != null) {
                c.c_2 sink = new c.c_2();
                // The loop ends when the read returns -1; each returned count is written and then
                // added to bytesWritten.
                while ((read = source.a(sink, bufferSize)) != -1) {
                    bufferedSink.a_(sink, read);
                    if (listener != null) {
                        bytesWritten += read;
                        // For example, if reads return 1024, 1024 and 452 for a 2500-byte file,
                        // only the third call reports done as true.
                        listener.onProgress(bytesWritten, contentLength(), bytesWritten == contentLength());
                    }
                }
            }
        }catch (Exception e){
            // Exceptions are printed and not rethrown.
            e.printStackTrace();
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten, long totalBytes, boolean done);
    }
}
