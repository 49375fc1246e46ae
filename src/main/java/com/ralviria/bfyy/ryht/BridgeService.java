/*
 * Holds one IpcamClientInterface and one PlayBackTFInterface in static fields and forwards static
 * callbacks to them; a callback arriving while its receiver is unset is dropped. Setting a new
 * receiver replaces the previous one, and passing null stops delivery. Binding is not supported,
 * since onBind returns null.
 */
package com.ralviria.bfyy.ryht;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 设备SDK数据交互服务：保存界面设置的回调接口，设备SDK(native)的回调经此转交给它们
 */
public class BridgeService extends Service {

	/**
	 * Static, so the receiver is shared by every caller and does not depend on a service instance.
	 */
	private static IpcamClientInterface ipcamClientInterface;
	private static PlayBackTFInterface playBackTFInterface;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setIpcamClientInterface(IpcamClientInterface ipcInterface) {
		ipcamClientInterface = ipcInterface;
	}

	public static void setPlayBackTFInterface(PlayBackTFInterface playBackInterface) {
		playBackTFInterface = playBackInterface;
	}

	/**
	 * native回调：设备消息（type 0 为连接状态，param 为状态值）
	 */
	public static void PPPPMsgNotify(String did, int type, int param) {
		if (ipcamClientInterface != null)
			ipcamClientInterface.BSMsgNotifyData(did, type, param);
	}

	/**
	 * native回调：SD卡录像文件查询结果，每个文件一次
	 */
	public static void CallBack_RecordFileSearchResult(String did, String filename,
			int size, int recordcount, int pagecount, int pageindex, int pagesize, int bEnd) {
		// Each file result is forwarded unchanged, together with the paging values from the same
		// call.
		if (playBackTFInterface != null)
			playBackTFInterface.callBackRecordFileSearchResult(did, filename, size,
					recordcount, pagecount, pageindex, pagesize, bEnd);
	}

	public interface IpcamClientInterface {
		void BSMsgNotifyData(String did, int type, int param);

		void BSSnapshotNotify(String did, byte[] bImage, int fileSize);

		void callBackUserParams(String did, String user1, String pwd1,
				String user2, String pwd2, String user3, String pwd3);

		void CameraStatus(String did, int status);
	}

	public interface PlayBackTFInterface {
		void callBackRecordFileSearchResult(String did, String filename, int size,
				int recordcount, int pagecount, int pageindex, int pagesize, int bEnd);
	}
}
