/*
 * Handles the EncodeQrCode plugin action. Parameter 0 is the text to encode, and parameter 1 is a
 * previous image URI that is deleted first. The QR bitmap is sized to the screen width, saved as a
 * PNG under pinganyun on external storage, and its absolute path returned. Any other action
 * returns null.
 */
package com.ralviria.bfyy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.zxing.WriterException;
import com.phonegap.api.Plugin;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("SimpleDateFormat")
public class QrCodePlugin extends Plugin {
	Activity activity;
	/**
	 * Second-level timestamp in file names; two calls within the same second map to the same name,
	 * and the existing file is deleted first.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");	
	@Override
	public PluginResult execute(String action, JSONArray param, String callbackId){
		activity = cordova.getActivity();
		//插件返回结果
		PluginResult result = null;
		//生成二维码
		if(action.equals("EncodeQrCode")){
			try{
				String oldImg = param.getString(1);
				if(!oldImg.equals("null") && !oldImg.equals("")){
					File oldimgfile = new File(oldImg.split("file:///")[1]);
					if(oldimgfile.isFile() && oldimgfile.exists()){
						oldimgfile.delete();
					}
				}
				// UTF-8 bytes are read back as ISO-8859-1, one character per byte, so a three-byte
				// UTF-8 character becomes three characters.
				Bitmap qrcode_bitmap = EncodingHandler.createQRCode(new String(param.getString(0).getBytes("UTF-8"), "ISO-8859-1"),
						activity.getWindowManager().getDefaultDisplay().getWidth());
				File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/pinganyun");
				if (!folder.exists())
					folder.mkdir();
				File dst = new File(folder.getAbsolutePath() + "/automount_qrcode_"+sdf.format(new Date())+".png");
				if (dst.exists())
					dst.delete();
				FileOutputStream out = new FileOutputStream(dst);
				// PNG is lossless, so the quality value 90 has no effect on the output.
				qrcode_bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush(); 
				out.close();
				// Each failure maps to its own status: JSON errors to JSON_EXCEPTION, encoding
				// errors to ERROR, file errors to IO_EXCEPTION.
				result = new PluginResult(PluginResult.Status.OK, dst.getAbsolutePath());
			}catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}catch (WriterException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR);
			}catch (IOException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.IO_EXCEPTION);
			} 		
		}
		return result;
	};

}
