/*
 * Singleton sink for CameraStat's events. It only logs them, and only while both debug and enabled
 * are true. With debug false as initialized, every call does nothing, and the page calls have
 * empty bodies either way.
 */
package com.syronix.android.moji.stat;

import android.app.Activity;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

class CameraUmengStat extends UmengStatBase {

    private final String LOG_TAG = "CameraUmengStat";

    boolean debug = false;

    boolean enabled = true;

    /**
     * The holder class is initialized on the first getInstance call, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static CameraUmengStat INSTANCE =
                new CameraUmengStat();
    }

    private CameraUmengStat() {
    }

    static CameraUmengStat getInstance() {
        return InstanceHolder.INSTANCE;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void onEvent(String eventId) {
        if(debug && enabled) Log.i(LOG_TAG, "eventID = " + eventId);
    }

    void onEvent(String eventId, String label) {
        if(debug && enabled) Log.i(LOG_TAG, "eventID = " + eventId + ",,,label = " + label);
    }

    void onEvent(String eventId, Map<String, String> values) {
        if(debug && enabled){
            // Logs one line per key, each repeating the event id.
            Iterator it = values.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Log.i(LOG_TAG, "eventID = " + eventId + ",,,key = " + key + ",,,,value = " + values.get(key));
            }
        }
    }

    void onPageStart(Activity activity) {
        if(debug && enabled){
        }
    }

    void onPageEnd(Activity activity) {
        if(debug && enabled){
        }
    }
}
