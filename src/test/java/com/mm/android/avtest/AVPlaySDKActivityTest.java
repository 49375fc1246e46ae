/*
 * Builds AVPlaySDKActivity with setup, which runs the lifecycle through resume. It then checks
 * that the content frame holds exactly one root view, the inflated layout.
 */
package com.mm.android.avtest;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class AVPlaySDKActivityTest {

	@Test
	public void showsItsLayout() {
		AVPlaySDKActivity activity = Robolectric.buildActivity(AVPlaySDKActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
	}
}
