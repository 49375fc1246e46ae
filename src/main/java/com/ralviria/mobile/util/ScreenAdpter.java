/*
 * Computes the largest size that fits a video inside a container while keeping the video's aspect
 * ratio.
 */
package com.ralviria.mobile.util;

/**
 * 视频画面适配：容器内保持视频宽高比的最大尺寸
 */
public class ScreenAdpter {

	/**
	 * 容器比视频宽时以容器高度为准，否则以容器宽度为准；视频尺寸未知时填满容器
	 */
	public static Result getSuitableSize(int containerWidth, int containerHeight, int videoWidth, int videoHeight) {
		if (videoWidth <= 0 || videoHeight <= 0) {
			return new Result(containerWidth, containerHeight);
		}
		// Compares aspect ratios by cross-multiplying in long to avoid int overflow; e.g. a
		// 1920x1080 container and a 640x480 video give 1080 * 640 / 480 = 1440, so 1440x1080.
		if ((long) containerWidth * videoHeight > (long) containerHeight * videoWidth) {
			return new Result((int) ((long) containerHeight * videoWidth / videoHeight), containerHeight);
		}
		return new Result(containerWidth, (int) ((long) containerWidth * videoHeight / videoWidth));
	}

	public static class Result {
		public int width;
		public int height;

		public Result(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
