/*
 * Returns the screen width in pixels from the application context, which requires
 * ActivityHelper.init2 first.
 */
package iknow.android.utils;

public final class ScreenUtils {

    public static int getScreenWidth() {
        return ActivityHelper.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }
}
