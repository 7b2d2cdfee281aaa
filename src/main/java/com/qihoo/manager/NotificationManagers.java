/*
 * Builds and posts status-bar notifications through a process-wide singleton bound to the
 * application context returned by AppImpl. Every showNotifications overload funnels into the
 * seven-argument one, filling in id 1, the current time or a null expanded view when the caller
 * omits them. That method picks a builder by platform level and posts the result under the given
 * id, so a later post with the same id replaces it. The small icon comes from mImgId, which stays
 * 0 until setNotificationImageId is called.
 */
package com.qihoo.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.syronix.android.moji.AppImpl;

public class NotificationManagers {

    private NotificationManagers(Context context) {
        mContext = context;
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
    
    private Context mContext;
    
    private int mImgId;

    private static NotificationManagers instance;

    public static NotificationManagers getInstance() {
        if (instance == null) {
            synchronized (NotificationManagers.class) {
                if (instance == null) {
                    instance = new NotificationManagers(AppImpl.getInstance());
                }
            }
        }
        return instance;
    }

    private NotificationManager mNotificationManager;
    
    /**
     * Id used by the overloads that take none, so their notifications replace one another.
     */
    private static int DEFAULTS_ID = 1;
    
    public void cancel(int id) {
    	mNotificationManager.cancel(id);
    }

    public void setNotificationImageId(int id) {
        this.mImgId = id;
    }
    
    public void showNotifications(Intent intent, String tickerText, String content, int flags) {
    	showNotifications(intent, tickerText, content, null, flags);
    }
    
    public void showNotifications(Intent intent, int id, String tickerText, String content, RemoteViews mContentView , long when, int flags){
        Notification notification;
        
        // API level 11 is Android 3.0; older releases lack Notification.Builder and take the
        // constructor path.
        if (Build.VERSION.SDK_INT < 11) {
        	notification = createNotificationForLow(intent, id, tickerText, content, when, flags);
        } else {
        	notification = createNotificationForHigh(intent, id, tickerText, content, mContentView, when, flags);
        }
        
        mNotificationManager.notify(id, notification);
    }

    public void showNotifications(Intent intent, int id, String tickerText, String content,  long when, int flags) {
        showNotifications(intent, id, tickerText, content, null, when, flags);
    }
    
    public void showNotifications(Intent intent, int id, String tickerText, String content, int flags) {
        showNotifications(intent, id, tickerText, content, null, System.currentTimeMillis(), flags);
    }
    
    public void showNotifications(Intent intent, String tickerText, String content, RemoteViews mContentView, int flags) {
    	showNotifications(intent, DEFAULTS_ID, tickerText, content, mContentView, System.currentTimeMillis(), flags);
    }
    
    /**
     * Android 3.0以下
     */
    private Notification createNotificationForLow(Intent newIntent, int id, String tickerText, String content, long when, int flags){
        Notification notification = new Notification(mImgId, tickerText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        // The caller's flags go into defaults, not into flags, so they choose the default sound,
        // vibration or lights; FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.defaults = flags;
        
        // The notification id doubles as the request code, and FLAG_CANCEL_CURRENT cancels any
        // existing PendingIntent for that code before making a new one, so a tap launches the
        // latest intent with its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, newIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(mContext, tickerText, content, contentIntent);
        
        return notification;
    }
    
    /**
     * Android 3.0及以上
     */
    @SuppressLint("NewApi")
	private Notification createNotificationForHigh(Intent newIntent, int id, String tickerText, String content, RemoteViews mContentView, long when, int flags) {
    	int priority = Notification.PRIORITY_MAX;
    	boolean autoCancel = true;

    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, id,
    			newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	Notification notification = new Notification.Builder(mContext)
    								 .setWhen(when)
    								 .setSmallIcon(mImgId)
    								 .setTicker(tickerText)
    								 .setContentTitle(tickerText)
    								 .setContentText(content)
    								 .setContentIntent(contentIntent)
    								 .setPriority(priority)
    								 .setAutoCancel(autoCancel)
    								 .build();
    	
    	// defaults and bigContentView are set on the built object; a null view leaves no expanded
    	// layout.
    	notification.defaults = flags;
    	notification.bigContentView = mContentView;
    	return notification;
    }

}
