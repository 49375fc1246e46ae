package dh.android.protocol.dssprotocol;

/**
 * Device status values of the DSS platform.
 */
public class DHCFLDeviceStatusRequest {
	public static final int DEVICE_STATUS_ONLINE = 1;
}
