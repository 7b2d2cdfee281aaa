/*
 * A ListView that edits its saved state after super.onSaveInstanceState, using reflection. If the
 * saved firstId is negative, it is set to 0. If viewTop is also 0 and the list has children, the
 * first child's top is stored as viewTop. Any reflection failure is printed, and the state is
 * returned either way.
 */
package com.qihoo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;

public class SaveStateListView extends ListView{

	public SaveStateListView(Context context) {
		super(context);
	}

	public SaveStateListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public SaveStateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SaveStateListView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private void saveInstanceState(Parcelable parcelable) throws IllegalAccessException, NoSuchFieldException {
		if( parcelable != null ) {
			// Relies on fields named firstId and viewTop in the state class that super returns; if
			// they are missing, the exception is caught in onSaveInstanceState.
			Field firstIdField = parcelable.getClass().getDeclaredField("firstId");
			firstIdField.setAccessible(true);
			long value = firstIdField.getLong(parcelable);
			if (value < 0) {
				firstIdField.setLong(parcelable, 0);
				Field viewTopField = parcelable.getClass().getDeclaredField("viewTop");
				viewTopField.setAccessible(true);
				int viewTop = viewTopField.getInt(parcelable);
				// Example: if the first visible child is scrolled 30 px above the top, its top is
				// -30 and the saved viewTop becomes -30.
				if ( getChildCount() >  0 && viewTop == 0 ) {
					View child = getChildAt(0);
					if( child != null) {
						viewTopField.setInt(parcelable, child.getTop());
					}
				}
			}
		}
	}
	@Override
	public Parcelable onSaveInstanceState() {
		// A null state skips the edit and is returned as null.
		Parcelable parcelable = super.onSaveInstanceState();
		try {
			saveInstanceState(parcelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parcelable;
	}
}
