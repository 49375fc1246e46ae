/*
 * Holds the custom permission name required of senders to MainActivity's receiver.
 */
package com.ralviria.bfyy;

public final class Manifest {
	public static final class permission {
	 public static final String JPUSH_MESSAGE = "com.ralviria.bfyy.permission.JPUSH_MESSAGE";
	}
	}
