package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the push SDK's notification-click activity (Umeng), whose subclass is started when
 * the user taps a push notification. The SDK hands the tapped message to onMessage; there is no
 * push channel here, so nothing calls it and it does nothing.
 */
public class UmengNotifyClickActivity extends Activity {

    public void onMessage(Intent intent) {
    }
}
