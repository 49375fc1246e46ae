package org.CyroNo.zkclient.exception;

/**
 * Thrown when data cannot be written to or read from a zk node's bytes.
 */
public class ZkMarshallingError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZkMarshallingError(Throwable cause) {
		super(cause);
	}
}
