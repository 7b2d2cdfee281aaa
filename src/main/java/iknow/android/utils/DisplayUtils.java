/*
 * Converts dp values to pixels using the application display density from ActivityHelper.
 */
package iknow.android.utils;

import android.util.DisplayMetrics;

public class DisplayUtils {

	public static DisplayMetrics getDisplayMetrics2() {
		return ActivityHelper.getAppContext().getResources().getDisplayMetrics();
	}

	public static int dpToPx(int dp) {
		// Adds 0.5 before truncating, to round to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5, so 28 px.
		return (int) (dp * getDisplayMetrics2().density + 0.5F);
	}
}
