package com.ralviria.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The video is fitted into its area keeping its aspect ratio. */
public class ScreenAdpterTest {

	private static void fits(int cw, int ch, int vw, int vh, int w, int h) {
		ScreenAdpter.Result r = ScreenAdpter.getSuitableSize(cw, ch, vw, vh);
		assertEquals(cw + "x" + ch + " / " + vw + "x" + vh, w + "x" + h, r.width + "x" + r.height);
	}

	@Test
	public void fitsWidthOrHeight() {
		fits(320, 400, 640, 360, 320, 180); // wide video in a tall area: full width
		fits(800, 300, 360, 640, 168, 300); // tall video in a wide area: full height
		fits(640, 360, 1280, 720, 640, 360);
		fits(320, 240, 0, 0, 320, 240); // size not known yet: the whole area
	}
}
