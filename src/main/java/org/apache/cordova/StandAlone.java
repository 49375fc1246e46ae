/*
 * Launcher activity that sets splash screen properties, fills the resource map shared on
 * GlobalApplication, then loads the bundled index.html. WebPageActivity reads its layout and view
 * ids from that map by key and finishes at once if required keys are absent. The map must
 * therefore be filled here before that screen opens.
 */
package org.apache.cordova;

import android.os.Bundle;

import com.ralviria.bfyy.R;
import com.zendetro.jszx.GlobalApplication;

import java.util.HashMap;

/**
 * Main activity that loads the application's start page.
 */
public class StandAlone extends DroidGap {

	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setIntegerProperty("splashscreen", R.drawable.abc_ic_ab_back_holo_dark);
		// getApplication is cast to GlobalApplication, so the app must be declared with that
		// application class or the cast throws.
		initResourceMap();
		super.setIntegerProperty("splashscreen_center", R.drawable.abc_ic_ab_back_holo_dark);// 启动页居中显示
		super.loadUrl("file:///android_asset/www/index.html", 20000, "/sdcard/1.jpg", "/sdcard/2.png");

	}
	
	/**
	 * 初始化资源文件对照Map，使用时通过ApplicationContext取出
	 */
	private void initResourceMap() {
		GlobalApplication phoneApp = (GlobalApplication)getApplication();
		// The map is created only once. Later onCreate calls put the same keys again, replacing
		// values rather than adding entries.
		if(phoneApp.resourceMap == null)
			phoneApp.resourceMap = new HashMap<String, Integer>();
		/*** 公有资源文件从此开始 ***/
		phoneApp.resourceMap.put("preview_view", R.dimen.appkefu_indicator_right_padding);
		

		/**** 配置文件 ****/
		phoneApp.resourceMap.put("beep", R.xml.config);
		// Keys are the names other screens look up, and values are resource ids of mixed kinds
		// (dimen, xml, layout, color). Each reader decides how to use the id it gets.
		phoneApp.resourceMap.put("code_main", R.layout.activity_change_tag);
		/*** 公有资源文件在此结束 ***/
		
		/*** 二维码扫描页面的资源文件从此开始 ***/
		phoneApp.resourceMap.put("viewfinder_view", R.dimen.appkefu_indicator_corner_radius);
		phoneApp.resourceMap.put("viewfinder_mask", 2131099671);
		phoneApp.resourceMap.put("result_view", 2131099657);
		phoneApp.resourceMap.put("viewfinder_frame", 2131099669);
		phoneApp.resourceMap.put("viewfinder_laser", 2131099670);
		phoneApp.resourceMap.put("possible_result_points", 2131099652);
		/*** 二维码扫描页面的资源文件从此结束 ***/
		
		/*** 公共的对话框文件从此开始 ***/
		phoneApp.resourceMap.put("exit_dlg_title", R.color.appkefu_dialog_title_text);
		phoneApp.resourceMap.put("exit_dlg_message", R.color.appkefu_dialog_body_text);
		phoneApp.resourceMap.put("exit_dlg_ok_btn", R.color.appkefu_dialog_form_text);
		phoneApp.resourceMap.put("exit_dlg_cancel_btn", R.color.appkefu_dialog_button_negative);
		/*** 公共的对话框文件在此结束 ***/
		
		
		/*** WebPage 页面布局文件的资源文件在此开始 ***/
		phoneApp.resourceMap.put("webpage", R.layout.add_dev_manual);
		// webpage, webpage_webview and webpage_btn are the keys WebPageActivity requires.
		// webpage_title is read there as well.
		phoneApp.resourceMap.put("webpage_btn", R.dimen.appkefu_popup_menu_width);
		phoneApp.resourceMap.put("webpage_webview", R.dimen.appkefu_header_footer_left_right_padding);
		phoneApp.resourceMap.put("webpage_title", R.dimen.appkefu_popup_menu_yoff);
		/*** WebPage 页面布局文件的资源文件在此结束 ***/
		
		phoneApp.resourceMap.put("small_image_layout", R.layout.activity_tag_list);
		
	}
}
