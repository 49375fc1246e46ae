// Stands in for CaptureActivity of the ZXing-based Android scanning library (not served). There is no
// camera here: the frame comes from the image file named by the setting (system property) bfyy.scan.frame,
// and is decoded with ZXing core. Shows the resourceMap's "code_main" layout; answers RESULT_OK with
// SCAN_RESULT, or RESULT_CANCELED when nothing decodes.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zendetro.jszx.GlobalApplication;

import java.io.File;

public class CaptureActivity extends Activity {
	private static final String TAG = CaptureActivity.class.getSimpleName();
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalApplication app = (GlobalApplication) getApplication();
		setContentView(app.resourceMap.get("code_main"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(new Runnable() {
			@Override
			public void run() {
				String text = decodeFrame(System.getProperty("bfyy.scan.frame"));
				if (text != null) {
					Intent intent = new Intent();
					intent.putExtra("SCAN_RESULT", text);
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	/** The text of the code in the frame, or null when nothing decodes. */
	private String decodeFrame(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			Bitmap frame = BitmapFactory.decodeFile(path);
			int width = frame.getWidth();
			int height = frame.getHeight();
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			Result result = new MultiFormatReader().decode(bitmap);
			return result.getText();
		} catch (Exception e) {
			Log.d(TAG, "nothing decoded: " + e);
			return null;
		}
	}
}
