/*
 * A screen that only inflates the activity_change_tag layout when created.
 */
package com.mm.android.avtest;

import android.app.Activity;
import android.os.Bundle;

import com.ralviria.bfyy.R;

public class AVPlaySDKActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_tag);
	}
}
