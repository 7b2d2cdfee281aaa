/*
 * Tracks the byte range of each segment of a segmented download, keyed by segment index, and
 * converts the ranges to and from a JSON array so that progress can be saved and restored. A
 * segment's start position moves forward as bytes are written, and the segment counts as done once
 * the start passes the end position.
 */
package com.qihoo.download;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSegmentInfo {
    private SparseArray<SegmentInfo> mSegmentArray;
    /**
     * Volatile, so a setStop call made on one thread is seen by serialization running on another.
     */
    private volatile boolean isStop;
    private static final String TAG = "DownloadSegmentInfo";

    class SegmentInfo {
        public int mIndex;
        public long mStartPosition;
        public long mEndPosition;

        public boolean isFinished() {
            // The end position is inclusive: a segment with start 0 and end 99 is done after 100
            // bytes, when the start reaches 100.
            return mStartPosition > mEndPosition;
        }

        @Override
        public String toString() {
            return "mIndex: " + mIndex + ", mStartPosition: " + mStartPosition + ", mEndPosition: " + mEndPosition;
        }
    }

    public DownloadSegmentInfo(int segmentCount) {
        mSegmentArray = new SparseArray<SegmentInfo>(segmentCount);
    }

    private JSONObject createJson(SegmentInfo mSegmentArray) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("index", mSegmentArray.mIndex);
        object.put("startPos", mSegmentArray.mStartPosition);
        object.put("endPos", mSegmentArray.mEndPosition);
        return object;
    }

    public void addSegmentInfo(int index, long startPos, long endPos) {
        SegmentInfo segmentInfo = new SegmentInfo();
        segmentInfo.mIndex = index;
        segmentInfo.mEndPosition = endPos;
        segmentInfo.mStartPosition = startPos;
        // Replaces any entry already stored under this index.
        mSegmentArray.put(index, segmentInfo);
        Log.d(TAG, "addSegmentInfo index: " + index + ", oldStartPos: " + segmentInfo.mStartPosition +
                ", newStartPos: " + startPos + ", endPosition: " + endPos);

    }

    public boolean checkFinishByIndex(int index) {
        // A negative index, an unknown index or an empty set all read as not finished.
        if (mSegmentArray != null && mSegmentArray.size() > 0 && index >= 0) {
            SegmentInfo info = mSegmentArray.get(index);
            if (info != null) {
                return info.isFinished();
            }
        }
        return false;
    }

    public boolean deserialize(String segmentInfoJson) {
        Log.d(TAG, "deserialize(): " + segmentInfoJson);
        if (!TextUtils.isEmpty(segmentInfoJson)) {
            try {
                JSONArray array = new JSONArray(segmentInfoJson);
                // Entries are added to the ones already held and overwrite matching indexes, and
                // missing fields read as 0. Only a non-empty array returns true; if parsing fails
                // partway, the entries read before the failure are kept.
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        SegmentInfo info = new SegmentInfo();
                        info.mIndex = object.optInt("index");
                        info.mStartPosition = object.optLong("startPos");
                        info.mEndPosition = object.optLong("endPos");
                        mSegmentArray.put(info.mIndex, info);
                    }
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public SegmentInfo getSegmentInfo(int index) {
        return mSegmentArray.get(index);
    }

    public String serialization() {
        Log.e(TAG, "serialization() start: isStop: " + isStop);
        String result = null;
        try {
            // Returns null once stopped, or when no segment is held.
            if (!isStop) {
                if (mSegmentArray != null && mSegmentArray.size() > 0) {

                    JSONArray array = new JSONArray();
                    for (int i = 0; i < mSegmentArray.size(); i++) {
                        // Looks entries up by key from 0 to size-1, not by position; a key with no
                        // entry is logged and left out of the array.
                        SegmentInfo info = mSegmentArray.get(i);
                        if (info != null) {
                            array.put(createJson(info));
                        } else {
                            Log.e(TAG, "serialization() i: " + i + ", info: " + info);

                        }
                    }
                    result = array.toString();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "serialization() end: " + result);
        return result;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    public void updateSegmentInfo(int index, long size) {
        SegmentInfo info = mSegmentArray.get(index);
        if (info != null) {
            // Moves the start forward by the bytes just written; an unknown index is only logged.
            info.mStartPosition += size;
        } else {
            Log.e(TAG, "updateSegmentInfo info is null, index: " + index);
        }
    }
}
