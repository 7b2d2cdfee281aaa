/*
 * Download worker that writes the response body straight into a shared file at a given offset, so
 * several workers can each fill their own byte range of the same file. It stops writing as soon as
 * the stop flag is set, and its reported position is the range start plus the bytes it has
 * written.
 */
package com.qihoo.download;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomHttpDownloadThread extends HttpDownloadThread {
    private static final String TAG = "RandomHttpDownloadThread";
    private long mDownloadSize;

    public RandomHttpDownloadThread(String url, String filePath, int maxRetryTimes) {
        super(url, filePath, maxRetryTimes);
    }

    @Override
    protected boolean downloadFile(InputStream inStream) throws IOException {
        boolean result = false;
        RandomAccessFile outStream = null;
        try {
            Log.i(TAG, "downloadFile() seek: " + mFileOffset + ", mFileStart: " + mRangeInfo.getRangeFrom() + ", mFileEnd: " + mRangeInfo.getRangeEnd()
                    + ", mDownloadSize: " + mDownloadSize + ", mIsStop: " + mIsStop + ", id: " + mId + ", mSavePath: " + mSavePath);
            // The "rwd" mode makes each write update the file content on the device synchronously,
            // and the file is opened at its existing size instead of being cut short.
            outStream = new RandomAccessFile(mSavePath, "rwd");
            outStream.seek(mFileOffset);
            byte[] buffer = new byte[10240];
            int offset = -1;
            // The stop flag is checked before each read and again before each write, so a chunk
            // read after a stop is dropped.
            while (!mIsStop && ((offset = inStream.read(buffer)) != -1)) {
                if (!mIsStop) {
                    outStream.write(buffer, 0, offset);
                    onSizeChanged(offset);
                    mDownloadSize += offset;
                }
            }
            Log.i(TAG, "thread: " + this + ", mIsStop: " + mIsStop);
            // The download counts as successful only if the stream ended without a stop.
            result = !mIsStop;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (mHttpConn != null) {
                    mHttpConn.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "download thread close output error!");
            }
        }
        return result;
    }

    @Override
    long getDownloadedPosition() {
        // A negative rangeFrom, as in a request without a range, counts as 0. Example: rangeFrom
        // 60 MB after 5 MB written gives 65 MB.
        return Math.max(0, mRangeInfo.getRangeFrom()) + mDownloadSize;
    }
}
