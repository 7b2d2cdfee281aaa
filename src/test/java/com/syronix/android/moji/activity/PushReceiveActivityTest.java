/*
 * Starts PushReceiveActivity through its whole create, start and resume cycle, then checks in the
 * same pass that it launched MainActivityWrapper and called finish on itself.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on a push notification opens the launcher and leaves nothing of itself behind. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveActivityTest {
    @Test
    public void tapOpensLauncher() {
        PushReceiveActivity push = Robolectric.setupActivity(PushReceiveActivity.class);
        // getNextStartedActivity takes the first intent the activity started. If nothing was
        // started it returns null, and the next line then throws a NullPointerException.
        Intent next = shadowOf(push).getNextStartedActivity();
        assertEquals(MainActivityWrapper.class.getName(), next.getComponent().getClassName());
        // isFinishing turns true once finish has been called on the activity.
        assertTrue(push.isFinishing());
    }
}
