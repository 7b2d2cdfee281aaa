/*
 * Downloads one URL over HttpURLConnection into the file at mSavePath and can resume from bytes
 * already on disk. startDownload opens the request through initConnection, which adds a Range
 * header when mRangeInfo allows it. It then checks the response: a short text page with a meta
 * refresh switches mDownloadUrl and retries, and any other 200/206 body goes through
 * onReceiveResponse for size reporting and then through downloadFile, which copies it to disk.
 * When resuming, the request starts up to 2048 bytes before the end of the existing file; the
 * repeated bytes in mSkipBytes are compared by checkFile or skipped. Each attempt leaves its
 * outcome in mErrorCode, and the finally block of startDownload turns that into success, retry or
 * error, unless stopDownload has set mIsStop.
 */
package com.qihoo.download;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.utils.MD5Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDownloadThread extends AbsDownloadThread {
    /**
     * Substrings searched for by changeError in the "class name:message" text that startDownload
     * builds from an exception.
     */
    class ErrorType{
    	private static final String ENET = "java.net";
    	private static final String EUNEXPECTED_END_OF_STREAM = "unexpected end of stream";
    	private static final String ENETUNREACH = "ENETUNREACH";
    	private static final String ENOSPC = "ENOSPC";
    	private static final String ENOENT = "ENOENT";
    }
	
	private static final String TAG = "HttpDownloadThread";
    /**
     * Size of the copy buffer in downloadFile, 10 KB per read.
     */
    protected static final int READ_SIZE = 1024 * 10;
    // 假设最多跳过2k tmp文件
    private static final int DEFAULT_SKIP_BYTES = 2048;
    /**
     * With the default of zero, the first call to retryAgain reports an error at once.
     */
    private static final int DEFAULT_RETRY_TIMES = 0;
    protected HttpURLConnection mHttpConn = null;
    /**
     * Written by stopDownload on the caller's thread and read by the copy loop and by the finally
     * block of startDownload, so it must be volatile.
     */
    protected volatile boolean mIsStop = false;
    private FileOutputStream mFos = null;
    protected int mMaxRetryTimes = DEFAULT_RETRY_TIMES;
    /**
     * Extra request headers, added to every connection by initConnection.
     */
    private HashMap<String, String> mHeader;
    /**
     * Retries used so far. It only ever grows here, so it counts across every attempt this object
     * makes, redirects included.
     */
    private int mRetryedTime;
    private static final int CONNECT_TIME_OUT = 30 * 1000;
    private static final int READ_TIME_OUT = 30 * 1000;

    /**
     * Count of bytes at the end of the existing file that the range request asks for again.
     * downloadFile skips them, or checkFile consumes them.
     */
    private int mSkipBytes = 0;

    protected INetworkControll mNetworkControll;

    /**
     * Absolute byte position at which the requested body starts. It is set by initConnection,
     * zeroed on a 200 and advanced by checkFile.
     */
    protected long mFileOffset;
    /**
     * Set once a range request is made, and makes downloadFile open the file in append mode.
     */
    protected boolean mIsRange;

    public HttpDownloadThread(String downloadUrl, String savePath, int maxRetryTimes) {
        super(downloadUrl, savePath);
        mMaxRetryTimes = maxRetryTimes;
        Log.i(TAG, "HttpDownloadThread create: " + this + ", downloadUrl: "
                + downloadUrl + ", savePath: " + savePath + ", maxRetryTimes: "
                + maxRetryTimes);
    }

    /**
     * Maps exception text to an error code: 2 for java.net exceptions or a truncated stream that
     * are not ENETUNREACH, then 5 for ENOSPC, 4 for ENOENT and 6 otherwise. For example "class
     * java.net.SocketTimeoutException:timeout  " gives 2. A java.net message that names
     * ENETUNREACH falls through to the later checks and usually gives 6. Only code 2 can lead to a
     * retry in startDownload.
     */
    private int changeError(String error) {
        if ((error.contains(ErrorType.ENET) || error.contains(ErrorType.EUNEXPECTED_END_OF_STREAM))
                && !error.contains(ErrorType.ENETUNREACH)) {
            return 2;
        } else if (error.contains(ErrorType.ENOSPC)) {
            return 5;
        } else if (error.contains(ErrorType.ENOENT)) {
            return 4;
        } else {
            return 6;
        }
    }

    /**
     * Runs only when the stored file size is within 100 bytes of the reported total. It then reads
     * mSkipBytes bytes from the stream and the same number from the file at mFileOffset, and
     * compares their MD5 hashes. Either way those bytes are consumed from the stream, mFileOffset
     * moves past them and mSkipBytes becomes 0, so downloadFile will not skip them a second time.
     */
    private boolean checkFile(long fileLength, InputStream inputStream) throws IOException {
        if (Math.abs(mRangeInfo.getFileSize() - fileLength) < 100) {
            byte[] streamFirstBytes = readBytesFromInputStream(inputStream, mSkipBytes);
            byte[] fileFirstBytes = readFileFrom(mSavePath, mFileOffset, mSkipBytes);
            String md51 = MD5Utils.encode(streamFirstBytes);
            String md52 = MD5Utils.encode(fileFirstBytes);
            Log.e(TAG, "checkFile md51: " + md51 + ", md52: " + md52);
            boolean result = md51.equals(md52);
            mFileOffset += mSkipBytes;
            mSkipBytes = 0;
            return result;
        }
        return false;
    }

    /**
     * Counts bytes the file holds beyond the requested start plus the overlap, so downloadFile can
     * drop them from the stream instead of writing them twice. Example: rangeFrom -1, a 10000-byte
     * file, mFileOffset 7952 and mSkipBytes 2048 give 10000 - (7952 - 0 + 2048) = 0.
     */
    private long checkFileSkip() {
        File file = new File(mSavePath);
        if (file.exists()) {
            long fileLength = file.length();
            Log.e(TAG, "checkFileSkip file.length(): " + fileLength + ", mFileOffset: "
                    + mFileOffset + ", mSkipBytes: " + mSkipBytes + ", rangeFrom: "
                    + mRangeInfo.getRangeFrom());
            // 结果取非负数
            return Math.max(0, fileLength - (mFileOffset - Math.max(0, mRangeInfo.getRangeFrom()) + mSkipBytes));
        } else {
            return 0;
        }
    }

    /**
     * Reads the whole body into memory as text with the platform charset and looks for a meta
     * http-equiv refresh tag. The tag must end with a quote followed directly by ">". Exceptions
     * are swallowed, and the method returns null when no usable tag is found.
     */
    private String getRedirectUrl(InputStream is) {
        if (is != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int i;
                while ((i = is.read()) != -1) {
                    baos.write(i);
                }
                String html = new String(baos.toByteArray());
                Matcher localMatcher = Pattern.compile("(<meta.+?http-equiv=\"(.+?)\".+?content=\"(.+?)\">)").matcher(html);
                while (localMatcher.find()) {
                    String str1 = localMatcher.group(2);
                    if ((str1 != null) && (str1.equalsIgnoreCase("refresh"))) {
                        String str2 = localMatcher.group(3);
                        if (str2 == null || str2.indexOf(";url=") < 0) {
                            continue;
                        }
                        String url = str2.substring(";url=".length() + 1);
                        Log.e(TAG, "getRedirectUrl() url : " + url);
                        return url;
                    }
                }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a fresh GET connection with 30-second connect and read timeouts. Any exception is
     * only logged, so callers must check mHttpConn themselves.
     */
    private void initConnection() {
        try {
        	Log.e(TAG, "initConnection this: " + this + ", download url: " + mDownloadUrl);
        	mHttpConn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
            if (mHttpConn != null) {
                mHttpConn.setRequestMethod("GET");
                mHttpConn.setDoInput(true);
                mHttpConn.setConnectTimeout(CONNECT_TIME_OUT);
                mHttpConn.setReadTimeout(READ_TIME_OUT);

                // This setter is static, so it applies to every HttpURLConnection in the process,
                // not just this one.
                HttpURLConnection.setFollowRedirects(true);

                if (null != mHeader) {
                    Iterator<Entry<String, String>> it = mHeader.entrySet()
                            .iterator();
                    Entry<String, String> mapEntry = null;
                    while (it.hasNext()) {
                        mapEntry = it.next();
                        Log.e(TAG, mapEntry.getKey() + ": " + mapEntry.getValue());
                        // addRequestProperty appends to any existing value of the same key rather
                        // than replacing it.
                        mHttpConn.addRequestProperty(mapEntry.getKey(), mapEntry.getValue());
                    }
                }

                if (mRangeInfo.isSupportRange()) {
                    mIsRange = true;
                    // getDownloadedPosition also sets mSkipBytes, so the overlap count and this
                    // offset always come from the same file length.
                    mFileOffset = getDownloadedPosition();
                    String rangeInfo = mRangeInfo.getRangeInfo(mFileOffset);
                    // getRangeInfo returns an empty string for a negative offset, and in that case
                    // no Range header is sent.
                    if (!TextUtils.isEmpty(rangeInfo)) {
                        mHttpConn.setRequestProperty("Range", rangeInfo);
                        Log.d(TAG, "Range: " + rangeInfo);
                    }
                }
                Log.e(TAG, "setStartDownloadPostion this: " + this + ", mIsRange: " + mIsRange
                        + ", mFileOffset: " + mFileOffset + ", mFileStart: "
                        + mRangeInfo.getRangeFrom());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initConnection() Exception : " + e.getMessage());
        }
    }

    /**
     * A network failure is retried only when a controller is set and reports that downloading is
     * allowed.
     */
    private boolean needRetry() {
        return mNetworkControll != null && mNetworkControll.canDownload();
    }

    /**
     * Fills the array from the start. The write offset, bytes.length - len, advances as len
     * shrinks: for len 2048, a read of 1000 moves to offset 1000 with 1048 bytes left. If the
     * stream ends early, the rest of the array stays zero.
     */
    private static byte[] readBytesFromInputStream(InputStream is, int len) throws IOException {
        byte[] bytes = new byte[len];
        int readLen = 0;
        while ((readLen = is.read(bytes, bytes.length - len, len)) != -1) {
            len = len - readLen;
            if (len <= 0) {
                break;
            }
        }
        return bytes;
    }

    /**
     * Returns exactly count bytes from start, or null if the file is missing or too short, because
     * readFully throws EOFException then.
     */
    private byte[] readFileFrom(String path, long start, int count) {
        RandomAccessFile accessFile = null;
        byte[] bytes = null;
        try {
            accessFile = new RandomAccessFile(new File(path), "r");
            accessFile.seek(start);
            byte[] buffer = new byte[count];
            accessFile.readFully(buffer);
            bytes = buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Runs the next attempt by calling startDownload again on the same thread after a one-second
     * pause. Each retry therefore nests inside the finally block of the previous attempt. Once
     * mMaxRetryTimes is used up, it reports error 6.
     */
    private void retryAgain() {
        Log.e(TAG, "retryAgain() this: " + this + ", mIsStop: " + mIsStop + ", mRetryedTime: "
                + mRetryedTime);
        if (mRetryedTime < mMaxRetryTimes) {
            ++mRetryedTime;
            // 重试间隔1s
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!mIsStop) {
                startDownload();
            }
        } else {
            mErrorCode = 6;
            onDownloadError();
        }
    }

    /**
     * The same stream is returned for chaining; a count of zero or less does nothing.
     */
    private InputStream skipFully(InputStream inputStream, long howMany) throws IOException {
        long len;
        long remaining = howMany;
        // skip may return fewer bytes than asked, so it loops; when skip returns 0 a single byte
        // is read, and end of stream throws.
        while (remaining > 0) {
            len = inputStream.skip(remaining);
            Log.d(TAG, "skipFully len: " + len + ", remainning: " + remaining + ", howMany: " + howMany);
            if (len <= 0) {
                if (inputStream.read() == -1) {
                    throw new EOFException(ErrorType.EUNEXPECTED_END_OF_STREAM);
                }
                len = 1;
            }
            remaining -= len;
        }
        return inputStream;
    }

    /**
     * Opens the output in append mode for range requests and in truncate mode otherwise. It skips
     * any extra bytes and then the overlap, and copies the rest in 10 KB chunks. It returns true
     * only if the stream ended without a stop. IOExceptions reach the catch block in
     * startDownload, and the finally block here always closes the file and the connection.
     */
    protected boolean downloadFile(InputStream inputStream) throws IOException {
        Log.i(TAG, "downloadFile() skip: " + mSkipBytes + ", mIsRange: " + mIsRange);
        try {
            mFos = new FileOutputStream(mSavePath, mIsRange);
            if (mIsRange) {
                long diffLength = checkFileSkip();
                Log.e(TAG, "checkFileSkip mIsRange: " + mIsRange + ", diffLength: " + diffLength);
                if (diffLength > 0) {
                    skipFully(inputStream, diffLength);
                }
            }

            // Example: a 10000-byte file resumed from 7952 gets those 2048 bytes again from the
            // server. Discarding them makes writing continue at byte 10000 of the file.
            if (mSkipBytes > 0) {
                skipFully(inputStream, mSkipBytes);
                mSkipBytes = 0;
            }

            byte[] buffer = new byte[READ_SIZE];
            int len = 0;
            // mIsStop is checked before each read and again before each write, so a chunk that
            // arrives during a stop is dropped.
            while (!mIsStop && (len = inputStream.read(buffer)) != -1) {
                if (!mIsStop) {
                    mFos.write(buffer, 0, len);
                    onSizeChanged(len);
                }
            }
            Log.i(TAG, "thread: thread " + this + ", mIsStop: " + mIsStop + ", downFileSize: "
                        + len);
            if (mFos != null) {
                mFos.flush();
            }
            if (!mIsStop) {
                return true;
            }
        } finally {
            try {
                if (mFos != null) {
                    mFos.close();
                }
                if (mHttpConn != null) {
                    mHttpConn.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "download thread close output error!");
            }
        }
        return false;
    }

    protected HashMap<String, String> getDownloadRequestHeader() {
        return mHeader;
    }

    /**
     * Gives the absolute position to request from: the range start, at least 0, plus the file
     * length minus the overlap. The overlap is 2048 bytes, or one less than the length for small
     * files. Examples: 10000 bytes gives mSkipBytes 2048 and a result of 7952; 500 bytes gives 499
     * and a result of 1; 1 byte gives 0 and a result of 1.
     */
    long getDownloadedPosition() {
        long length = 0;
        long fileOffset = Math.max(0, mRangeInfo.getRangeFrom());
        File tempFile = new File(mSavePath);
        if (tempFile != null && tempFile.exists()) {
            length = tempFile.length();
            if (length > 0) {
                if (length > DEFAULT_SKIP_BYTES) {
                    mSkipBytes = DEFAULT_SKIP_BYTES;
                } else {
                    mSkipBytes = (int) length - 1;
                }
                length = length - mSkipBytes;
            }
            fileOffset += length;
            Log.i(TAG, "getDownloadedPosition length: " + length);
        }
        Log.i(TAG, "getDownloadedPosition mFileStart: " + mRangeInfo.getRangeFrom() + ", fileOffset: " + fileOffset);
        return fileOffset;
    }

    /**
     * Works out the body length and total file size, passes them to onLengthReturned, and deletes
     * the stored file when the response is not partial. An IOException is only logged.
     */
    protected void onReceiveResponse(HttpURLConnection conn, InputStream input) {
        try {
            Log.e(TAG, "onReceiveResponse thread: " + this + ", Return header: "
                    + conn.getHeaderFields().toString());
            int code = conn.getResponseCode();
            Log.e(TAG, "responseCode: " + code + ", mDownloadUrl: " + mDownloadUrl);
            long fileLength = conn.getContentLength();
            long contentLength = 0;
            long totalSize = 0;
            Log.e(TAG, "content type: " + conn.getContentType() + ", fileLength: " + fileLength);

            // A 200 response carries the whole file from byte 0, so there is neither an offset nor
            // an overlap.
            if (code == HttpURLConnection.HTTP_OK) {
                mFileOffset = 0;
                mSkipBytes = 0;
            }

            // getContentLength returns -1 when the length is unknown, and then both sizes stay 0.
            // Example: a 206 with offset 7952, skip 2048 and Content-Length 92048 gives
            // contentLength 90000 and totalSize 100000.
            if (fileLength - mSkipBytes > 0) {
                contentLength = fileLength - mSkipBytes;
                totalSize = mFileOffset + fileLength;
            }

            Log.i(TAG, "onLengthReturned mFileOffset: " + mFileOffset
                    + ", contentLength: " + contentLength + ", totalSize: "
                    + totalSize + ", mRangeInfo.getRangeEnd(): " + mRangeInfo.getRangeEnd());

            // The computed total is kept when it matches rangeEnd + 1. Otherwise the number after
            // "/" in Content-Range is used, so "bytes 7952-99999/100000" gives 100000.
            if (mRangeInfo.isSupportRange() && mRangeInfo.getRangeEnd() > 0
                    && (mRangeInfo.getRangeEnd() + 1) == totalSize) {
            } else {
                String rangeString = conn.getHeaderField("Content-Range");
                if (rangeString != null) {
                    String temp[] = rangeString.split("/");
                    if (temp != null && temp.length > 1) {
                        long currentTotalSize = Long.parseLong(temp[1]);
                        totalSize = currentTotalSize;
                    }
                }
            }

            Log.i(TAG, "mRangeInfo.getFileSize(): " + mRangeInfo.getFileSize() + ", totalSize: "
                        + totalSize + ", mSkipBytes: " + mSkipBytes);

            // When the stored size disagrees with the total, checkFile compares the overlap bytes.
            // A match keeps the stored size. A file size of 0 skips this check.
            if (mSkipBytes > 0 && mRangeInfo.getFileSize() > 0
                    && mRangeInfo.getFileSize() != totalSize && checkFile(totalSize, input)) {
                totalSize =  mRangeInfo.getFileSize();
            }

            ResponseInfo responseInfo = new ResponseInfo(contentLength, totalSize, (code == HttpURLConnection.HTTP_PARTIAL));
            onLengthReturned(responseInfo);
            // A non-206 answer restarts the file, so the old partial data is deleted before
            // downloadFile writes from byte 0.
            if (!responseInfo.isPartial()) {
                // 服务器不支持断点续传
                File file = new File(mSavePath);
                if (file.exists()) {
                    file.delete();
                    Log.e(TAG, "responseCode is 200, delete temp file : "
                            + file.getAbsolutePath() + ", skip: " + mSkipBytes);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "onReceiveResponse() Exception : " + e.getMessage());
        }
    }

    /**
     * Progress is not reported after a stop.
     */
    @Override
    protected void onSizeChanged(long size) {
        if (!mIsStop) {
            super.onSizeChanged(size);
        }
    }

    public void setDownloadRequestHeader(HashMap<String, String> header) {
        this.mHeader = header;
    }

    public void setNetworkControll(INetworkControll networkControll) {
        this.mNetworkControll = networkControll;
    }

    /**
     * Sets mErrorCode to one of: -1 for success, 12 for a redirect found in a page, 2 for a
     * network failure, 6 for any other failure, or the value from changeError after an exception.
     * The finally block acts on it even after an early return.
     */
    @Override
    protected void startDownload() {
        Log.i(TAG, "startDownload this: " + this + ", mIsStop: " + mIsStop);
        initConnection();
        InputStream inputStream = null;
        // Fails at once with code 6 if initConnection could not create a connection or there is no
        // save path.
        if (mHttpConn == null || mSavePath == null) {
            mErrorCode = 6;
            onDownloadError();
            return;
        }

        try {
            mHttpConn.connect();
            int responseCode = mHttpConn.getResponseCode();
            Log.i(TAG, "startDownload() this: " + this + ", responseCode: " + responseCode);
            Map<String, List<String>> headers = mHttpConn.getHeaderFields();
            // A missing header map counts as a network failure, code 2, which the finally block
            // may retry.
            if (headers == null) {
                mErrorCode = 2;
                return;
            }
            Log.e(TAG, "startDownload() Return header: " + headers.toString());
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                inputStream = mHttpConn.getInputStream();
                boolean needParsePage = false;
                boolean rc = true;
                String typeInfo = mHttpConn.getContentType();
                Log.i(TAG, "startDownload() typeInfo: " + typeInfo);
                // Text responses are never saved. One shorter than 5 KB is searched for a refresh
                // URL, and this includes an unknown length of -1. Without a URL found, the attempt
                // ends with code 6.
                if (typeInfo != null && typeInfo.contains("text")) {
                    needParsePage = true;
                    if (mHttpConn.getContentLength() < 5 * 1024) {
                        String url = getRedirectUrl(inputStream);
                        inputStream.close();
                        Log.i(TAG, "startDownload getRedirectUrl() this: "
                                + this + ", url: " + url);
                        if (!TextUtils.isEmpty(url)) {
                            // Code 12 makes the finally block retry with the new mDownloadUrl,
                            // limited only by mMaxRetryTimes.
                            mErrorCode = 12;
                            if (mHttpConn != null) {
                                mHttpConn.disconnect();
                            }
                            mDownloadUrl = url;
                            return;
                        }
                    }
                }
                rc = !needParsePage;
                if (rc) {
                    Log.i(TAG, "startDownload() next onReceiveResponse: ");
                    onReceiveResponse(mHttpConn, inputStream);
                    if (!mIsStop) {
                        rc = downloadFile(inputStream);
                    }
                }
                if (!rc) {
                    mErrorCode = 6;
                } else {
                    mErrorCode = -1;
                }
                return;
            } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                // 保留当前错误码
                return;
            }
            // A 502 and any other unexpected status count as network failures.
            mErrorCode = 2;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload Exception mIsStop: " + mIsStop + ", e.getMessage(): " + e.getMessage());
            // Exceptions raised because stopDownload disconnected the connection leave the code
            // unchanged.
            if (!mIsStop) {
                mErrorCode = changeError(e.getClass().toString() + ":" + e.getMessage() + "  ");
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "this: " + this  + ", startDownload over need retry??? mIsStop: " + mIsStop + ", mErrorCode: " + mErrorCode);
            // Once stopped, no success or error callback is fired. Code 2 without a willing
            // network controller ends as error 6.
            if (!mIsStop) {
                if (mErrorCode == -1) {
                    onDownloadSuccess();
                } else if (mErrorCode == 12
                         || (mErrorCode == 2 && needRetry())) {
                    retryAgain();
                 } else {
                    mErrorCode = 6;
                    onDownloadError();
                }
            } else {
                Log.e(TAG, "user stop downlaodFile, mIsStop: " + mIsStop);
            }
        }
    }

	/**
	 * Sets mIsStop first so the copy loop and the finally block of startDownload see it. The
	 * connection is then disconnected, on a separate thread when SDK_INT is above 18 so this call
	 * does not wait, or inline otherwise. The file stream is only flushed here; downloadFile
	 * closes it.
	 */
	@Override
    public void stopDownload() {
        mIsStop = true;
        Log.e(TAG, "this: " + this + ", stopDownload mIsStop: " + mIsStop + ", thead: " + this + ",mHttpConn: " + mHttpConn);
        if (android.os.Build.VERSION.SDK_INT > 18) {
            long current  = System.currentTimeMillis();
            try {
                if (mFos != null) {
                	mFos.flush();
                    Log.i(TAG, "stopDownload flush, time use: " + (System.currentTimeMillis() - current) + ", thread: " + this);
                    Log.i(TAG, "stopDownload close, time use: " + (System.currentTimeMillis() - current) + ", thread: " + this);
                }
            } catch (IOException e) {
                Log.e(TAG, "file os close fail");
                e.printStackTrace();
            }

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try{
                        if (mHttpConn != null) {
                            mHttpConn.disconnect();
                            mHttpConn = null;
                        }
                    } catch(Exception ex){
                        mHttpConn = null;
                        return;
                    }
                }
            });
            t.start();
            return;
        }

        try {
            if (mHttpConn != null) {
        	    long time = System.currentTimeMillis(); 
                mHttpConn.disconnect();
            	long now = System.currentTimeMillis(); 
                mHttpConn = null;
                Log.i(TAG, "thread: downloadStop, time use: " + (now - time) + ", thread: " + this);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "stopDownload() Exception : " + e.getMessage());
        }
    }

    /**
     * Describes the requested byte range. A value of -1 marks an unset start or end, and a file
     * size of 0 means the size is unknown.
     */
    public static class HttpRangeInfo {
        private boolean mSupportRange = false;
        private long mRangeFrom = -1;
        private long mRangeEnd = -1;
        private long mFileSize = 0;

        public long getFileSize() {
            return mFileSize;
        }

        public long getRangeEnd() {
            return mRangeEnd;
        }

        public long getRangeFrom() {
            return mRangeFrom;
        }

        /**
         * Builds a Range header value: offset 7952 with end -1 gives "bytes=7952-", and with end
         * 99999 gives "bytes=7952-99999". A negative offset gives an empty string.
         */
        public String getRangeInfo(long fileOffset) {
            String content = "";
            if (fileOffset > -1) {
                content = "bytes=" + fileOffset + "-";
                if (mRangeEnd > -1) {
                    content += mRangeEnd;
                }
            }
            return content;
        }

        public boolean isSupportRange() {
            return mSupportRange;
        }

        public void setFileSize(long fileSize) {
            this.mFileSize = fileSize;
        }

        public void setRangeEnd(long rangeEnd) {
            this.mRangeEnd = rangeEnd;
        }

        public void setRangeFrom(long rangeFrom) {
            this.mRangeFrom = rangeFrom;
        }

        public void setSupportRange(boolean supportRange) {
            this.mSupportRange = supportRange;
        }

        /**
         * Returns the support flag and both bounds in a readable form.
         */
        @Override
        public String toString() {
            String content = "";
            if (mRangeFrom > -1) {
                content = "bytes=" + mRangeFrom + "-";
                if (mRangeEnd > -1) {
                    content += mRangeEnd;
                }
            }
            content = "mSupportRange: " + mSupportRange + ", mRangeFrom: " + mRangeFrom + ", mRangeEnd: " + mRangeEnd;
            return content;
        }

    }

}
