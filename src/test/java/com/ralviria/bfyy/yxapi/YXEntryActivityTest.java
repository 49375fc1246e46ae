/*
 * Opens YXEntryActivity with a result text under YXCallbackActivity.EXTRA_RESULT and checks that
 * the text is toasted and the screen finishes.
 */
package com.ralviria.bfyy.yxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zendetro.plugins.share.YXCallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The share callback screen tells the share result and closes. */
@RunWith(RobolectricTestRunner.class)
public class YXEntryActivityTest {

	@Test
	public void toastsTheShareResultAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YXEntryActivity.class)
				.putExtra(YXCallbackActivity.EXTRA_RESULT, "分享成功");
		// Only create runs, with no start or resume, so both the toast and finish must happen in
		// onCreate.
		YXEntryActivity activity = Robolectric.buildActivity(YXEntryActivity.class, intent).create().get();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
