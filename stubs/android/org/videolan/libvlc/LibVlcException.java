/*
 * Stand-in for LibVLC's org.videolan.libvlc.LibVlcException (the player could not be set up).
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;

	public LibVlcException(String message) {
		super(message);
	}
}
