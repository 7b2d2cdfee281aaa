/*
 * On creation, this activity launches MainActivityWrapper and then finishes itself, while
 * onMessage only passes the intent on to the Umeng base class.
 */
package com.syronix.android.moji.activity;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.UmengNotifyClickActivity;

public class PushReceiveActivity extends UmengNotifyClickActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mainIntent = new Intent(this, MainActivityWrapper.class);
		this.startActivity(mainIntent);
		// Finishing right after starting the main screen keeps this activity off the back stack,
		// so Back does not return to it.
		this.finish();
	}

	@Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
	}

}
