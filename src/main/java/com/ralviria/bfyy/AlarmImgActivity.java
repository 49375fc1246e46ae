/*
 * Downloads the image named by the picUrl extra, shows it, and keeps a JPEG copy in a pinganyun
 * folder on external storage for as long as the activity lives. dst holds that copy: the share and
 * save-as buttons act only while it exists, and onDestroy deletes it. Download, decode and path
 * failures show a message in msgtv instead of the image.
 */
package com.ralviria.bfyy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendetro.mobile.image.FileBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AlarmImgActivity extends Activity {
	private ImageButton btn_bak;
	private ImageView alarmImage;
	private TextView msgtv;
	private TextView titletv;
	private ProgressBar progressBar;
	/**
	 * Stays null when the download fails or the path check rejects the name, and the button
	 * handlers and onDestroy check for that.
	 */
	private File dst;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		alarmImage =  (ImageView) findViewById(R.id.qrcode);
		msgtv = (TextView) findViewById(R.id.msgtv);
		titletv = (TextView) findViewById(R.id.big_title_tv);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		titletv.setText("报警图片预览");
		btn_bak = (ImageButton) findViewById(R.id.btn_bck);
		btn_bak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String picUrl = getIntent().getStringExtra("picUrl");
		// Keeps everything from the last '=' onward, '=' included, so a URL ending in "id=a.jpg"
		// gives "=a.jpg". With no '=', lastIndexOf returns -1 and substring throws before the try
		// below.
		String filename = picUrl.substring(picUrl.lastIndexOf("="));
		HttpPost httpRequest = new HttpPost(picUrl);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = null;
				// The content stream is read only when the entity is streaming.
				// BitmapFactory.decodeStream returns null for a null stream.
				if (httpEntity.isStreaming()) {
					is = httpEntity.getContent();
				}
				Bitmap bm = BitmapFactory.decodeStream(is);
				
				File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "pinganyun");
				if (!folder.exists()) {
					// mkdir creates only the final folder under the external storage root.
					folder.mkdir();
				}
				dst = new File(folder.getAbsolutePath() + "/" + filename);
				// Rejects names that resolve outside the folder. A URL ending in "=/../../a.jpg"
				// resolves to the storage root, so dst is cleared and the IOException leads to the
				// failure message.
				if (!dst.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					dst = null;
					throw new IOException("Invalid file name: " + filename);
				}
				// Any earlier file with the same name is removed so that the new JPEG takes its
				// place.
				if (dst.exists()) {
					dst.delete();
				}
				if (bm != null) {
					alarmImage.setImageBitmap(bm);
					FileOutputStream out = new FileOutputStream(dst);
					// The image is re-encoded as JPEG at quality 90, whatever format the server
					// sent.
					bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
				} else {
					msgtv.setText("抱歉，获取报警图片失败。");
					msgtv.setVisibility(View.VISIBLE);
					alarmImage.setVisibility(View.GONE);
				}
				is.close();
			} else {
				msgtv.setText("抱歉，获取报警图片失败。");
				msgtv.setVisibility(View.VISIBLE);
				alarmImage.setVisibility(View.GONE);
			}
			// Reached on both the success path and the non-200 path.
			progressBar.setVisibility(View.GONE);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			msgtv.setText("抱歉，获取报警图片失败。");
			msgtv.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} catch (IOException e) {
			e.printStackTrace();
			msgtv.setText("抱歉，获取报警图片失败。");
			msgtv.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		ImageButton shareBtn = (ImageButton) findViewById(R.id.shareBtn);
		ImageButton saveAsBtn = (ImageButton) findViewById(R.id.saveAsBtn);
		shareBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The copy is shared as a file URI through a system chooser, with request code 1.
				if(dst != null && dst.exists()){
					Intent shareIntent = new Intent(Intent.ACTION_SEND); 
					shareIntent.setType("image/*");    
					shareIntent.putExtra(Intent.EXTRA_TEXT, "分享图片");    
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));    
					Intent chooser = Intent.createChooser(shareIntent, "分享图片");
					 startActivityForResult(chooser, 1);		
					
				}
			}
		});
		saveAsBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(dst != null && dst.exists()){
					// FileBrowserActivity receives the copy's absolute path in the filePath extra.
					Intent saveIntent = new Intent(AlarmImgActivity.this,FileBrowserActivity.class);
					saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					saveIntent.putExtra("filePath", dst.getAbsolutePath());
					startActivity(saveIntent);					
				}							
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the copy on exit, so share and save-as work only while this screen is open.
		if(dst != null && dst.exists()){
			dst.delete();
		}
	}
	
}
