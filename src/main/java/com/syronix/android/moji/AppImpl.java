package com.syronix.android.moji;

import android.app.Application;

import com.syronix.android.moji.image.AppConfig;

/**
 * The application: holds the process-wide instance that the app's helpers use as their Context.
 */
public class AppImpl extends Application {

    private static AppImpl instance;

    public static AppImpl getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppConfig.init(this);
    }
}
