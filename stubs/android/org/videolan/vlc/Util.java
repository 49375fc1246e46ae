/*
 * Stand-in for LibVLC's org.videolan.vlc.Util (the renderer is not rebuilt): hands out the one player instance.
 */
package org.videolan.vlc;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {

	/** The running player, or a new one once the last was destroyed. */
	public static LibVLC getLibVlcInstance() throws LibVlcException {
		return LibVLC.getInstance();
	}
}
