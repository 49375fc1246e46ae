/*
 * Shows the result extra as a short toast when it is present, then closes itself from onCreate
 * right away.
 */
package com.zendetro.plugins.share;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 分享回调界面：从 intent 取分享结果，以 toast 提示后关闭
 */
public class YXCallbackActivity extends Activity {

	// 分享结果（文字）
	public static final String EXTRA_RESULT = "result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = getIntent().getStringExtra(EXTRA_RESULT);
		if (result != null)
			Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		finish();
	}
}
