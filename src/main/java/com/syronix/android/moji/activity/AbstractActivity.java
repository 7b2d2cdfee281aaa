package com.syronix.android.moji.activity;

import android.app.Activity;

/**
 * The base of the app's plain screens (the trim screen).
 */
public abstract class AbstractActivity extends Activity {
}
