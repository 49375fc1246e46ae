/*
 * Stand-in for the P2P camera device SDK (a native library, not available here). Its camera keeps
 * an SD card in the folder named by the system property bfyy.p2p.sdcard, one subfolder per device
 * id; the record files are the files in that subfolder. Answers come back through BridgeService's
 * callbacks, as the native side calls them. The calls that are not listed here do nothing.
 */
package object.p2pipcam.nativecaller;

import com.ralviria.bfyy.ryht.BridgeService;

import java.io.File;
import java.util.Arrays;

public class NativeCaller {

	/** 连接状态：已连接（BSMsgNotifyData 的 type 0 / param 2） */
	private static final int MSG_TYPE_PPPP_STATUS = 0;
	private static final int PPPP_STATUS_CONNECTED = 2;

	/** 初始化串按原样保存，不做解码 */
	private static String initString;

	public static int PPPPInitial(String svr) {
		initString = svr;
		return 0;
	}

	public static int PPPPNetworkDetect() {
		return 0;
	}

	public static void Init() {
	}

	/** 已知设备（SD 卡目录下有其子目录）报告连接成功 */
	public static int StartPPPP(String did, String user, String pwd) {
		if (deviceDir(did) == null)
			return -1;
		BridgeService.PPPPMsgNotify(did, MSG_TYPE_PPPP_STATUS, PPPP_STATUS_CONNECTED);
		return 0;
	}

	/** 按页列出 SD 卡录像文件，每个文件回调一次 */
	public static int PPPPGetSDCardRecordFileList(String did, int pageIndex, int pageSize) {
		File dir = deviceDir(did);
		if (dir == null)
			return -1;
		String[] names = dir.list();
		Arrays.sort(names);
		int count = names.length;
		int size = pageSize > 0 ? pageSize : Math.max(count, 1);
		int pageCount = (count + size - 1) / size;
		int end = Math.min(count, (pageIndex + 1) * size);
		for (int i = pageIndex * size; i < end; i++) {
			BridgeService.CallBack_RecordFileSearchResult(did, names[i],
					(int) new File(dir, names[i]).length(), count, pageCount,
					pageIndex, size, i == end - 1 ? 1 : 0);
		}
		return 0;
	}

	private static File deviceDir(String did) {
		String sdcard = System.getProperty("bfyy.p2p.sdcard");
		if (sdcard == null || did == null)
			return null;
		File dir = new File(sdcard, did);
		return dir.isDirectory() ? dir : null;
	}
}
