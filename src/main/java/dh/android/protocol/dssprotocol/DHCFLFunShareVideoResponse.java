package dh.android.protocol.dssprotocol;

/**
 * Answer of the DSS platform's video sharing function: a list of shared videos.
 */
public class DHCFLFunShareVideoResponse {

	public class ShareVideo {
	}
}
