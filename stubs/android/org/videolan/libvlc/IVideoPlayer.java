/*
 * Stand-in for LibVLC's org.videolan.libvlc.IVideoPlayer: the screen that gets the video size.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
