/*
 * Shows confirm and alert dialogs for JavaScript callers, building each one on the UI thread from
 * a layout, a style and view ids looked up by name in the app's package. execute copies its
 * arguments into fields and returns OK at once, before the dialog appears. The posted runnable
 * reads those fields only when it runs, so a later call can overwrite them first. A button click
 * runs an optional JavaScript function and then dismisses the dialog held in the dialog field,
 * which onDestroy also dismisses.
 */
package com.ralviria.mobile.util;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.phonegap.api.Plugin;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogPlugin extends Plugin {
	/**
	 * Holds whichever dialog was built last, and both the click listeners and onDestroy act on
	 * that one.
	 */
	Dialog dialog;
	String title;
	String msg;
	String callback;
	JSONArray callbacks = null;
	String buttonName;
	JSONArray buttonNames = null;

	public Dialog getDialog() {
		return dialog;
	}

	@Override
	public PluginResult execute(String action, final JSONArray data,
			final String callbackId) {
		PluginResult r = null;
		try {
			// Confirm takes a title, a message, an optional array of OK and Cancel callback names,
			// and an optional array of OK and Cancel labels.
			if ("confirm".equals(action)) {
				title = data.getString(0);
				msg = data.getString(1);
				// These are reset so that values from an earlier confirm do not carry into this
				// one when the optional arrays are absent.
				callbacks = null;
				buttonNames = null;
				if (data.length() > 2) {
					callbacks = data.getJSONArray(2);
				}

				if (data.length() > 3) {
					buttonNames = data.getJSONArray(3);
				}

				ctx.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int style = ctx.getResources().getIdentifier("dialog", "style",
								ctx.getActivity().getPackageName());
						dialog = new Dialog(ctx.getActivity(),
								style);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						int layout = ctx.getResources().getIdentifier(
								"confirm_dialog", "layout",
								ctx.getActivity().getPackageName());
						dialog.setContentView(layout);
						int dlgTitle = ctx.getResources().getIdentifier(
								"confirm_dialog_title", "id",
								ctx.getActivity().getPackageName());
						int dlgMsg = ctx.getResources().getIdentifier(
								"confirm_dialog_msg", "id",
								ctx.getActivity().getPackageName());
						int dlgOk = ctx.getResources().getIdentifier(
								"confirm_dialog_ok", "id",
								ctx.getActivity().getPackageName());
						int dlgCancel = ctx.getResources().getIdentifier(
								"confirm_dialog_cancel", "id",
								ctx.getActivity().getPackageName());
						TextView textTitle = (TextView) dialog
								.findViewById(dlgTitle);
						textTitle.setText(title);
						TextView textMsg = (TextView) dialog
								.findViewById(dlgMsg);
						textMsg.setText(msg);
						Button buOk = (Button) dialog.findViewById(dlgOk);
						Button buCancel = (Button) dialog.findViewById(dlgCancel);
						// Plain dismissing listeners go on first, so the buttons still close the
						// dialog if the callback array is short or reading it fails below.
						buOk.setOnClickListener(new InnerOnClickListener(null, DialogPlugin.this));
						buCancel.setOnClickListener(new InnerOnClickListener(null, DialogPlugin.this));
						// A bad entry in either array is only logged, so the dialog is still shown
						// with whatever was set before the failure.
						try {
							if (callbacks != null) {
								if (callbacks.length() > 0) {
									buOk.setOnClickListener(new InnerOnClickListener(
											callbacks.getString(0), DialogPlugin.this));
								}
								if (callbacks.length() > 1) {
									buCancel.setOnClickListener(new InnerOnClickListener(
											callbacks.getString(1), DialogPlugin.this));
								}
							}
							if (buttonNames != null) {
								if (buttonNames.length() > 0) {
									buOk.setText(buttonNames.getString(0));
								}
								if (buttonNames.length() > 1) {
									buCancel.setText(buttonNames.getString(1));
								}
							}
						} catch (Exception e) {
							Log.e("DialogPlugin", e.getLocalizedMessage(), e);
						}
						dialog.show();

					}
				});

				r = new PluginResult(Status.OK);
			} else if ("alert".equals(action)) {
				title = data.getString(0);
				msg = data.getString(1);
				callback = null;
				buttonName = null;

				if (data.length() > 2) {
					callback = data.getString(2);
				}

				if (data.length() > 3) {
					buttonName = data.getString(3);
				}

				ctx.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int style = ctx.getResources().getIdentifier(
								"Translucent_NoTitle", "style",
								ctx.getActivity().getPackageName());
						dialog = new Dialog(ctx.getActivity(),
								style);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						int layout = ctx.getResources().getIdentifier(
								"alert_dialog", "layout",
								ctx.getActivity().getPackageName());
						dialog.setContentView(layout);
						int dlgTitle = ctx.getResources().getIdentifier(
								"alert_dialog_title", "id",
								ctx.getActivity().getPackageName());
						int dlgMsg = ctx.getResources().getIdentifier(
								"alert_dialog_msg", "id",
								ctx.getActivity().getPackageName());
						int dlgOk = ctx.getResources().getIdentifier(
								"alert_dialog_ok", "id",
								ctx.getActivity().getPackageName());
						TextView textTitle = (TextView) dialog
								.findViewById(dlgTitle);
						textTitle.setText(title);
						TextView textMsg = (TextView) dialog
								.findViewById(dlgMsg);
						textMsg.setText(msg);
						Button buOk = (Button) dialog.findViewById(dlgOk);
						buOk.setOnClickListener(new InnerOnClickListener(null, DialogPlugin.this));
						try {
							if (callback != null) {
								buOk.setOnClickListener(new InnerOnClickListener(
										callback, DialogPlugin.this));
							}
							if (buttonName != null) {
								buOk.setText(buttonName);
							}
						} catch (Exception e) {
							Log.e("DialogPlugin", e.getLocalizedMessage(), e);
						}
						dialog.show();

					}
				});

				r = new PluginResult(Status.OK);
			} else {
				// Any other action name is reported as invalid, and no field is touched.
				r = new PluginResult(Status.INVALID_ACTION);
			}
		} catch (JSONException e) {
			// Raised when the title or message is missing or an optional argument has the wrong
			// type; nothing has been posted to the UI thread by then.
			r = new PluginResult(Status.JSON_EXCEPTION,
					"输入参数有误");
		} catch (Exception e) {
			Log.d("DialogPlugin", e.getLocalizedMessage(), e);
			r = new PluginResult(Status.ERROR, e.getLocalizedMessage());
		}
		return r;
	}

	/**
	 * Shared by both dialog kinds, and a null callback makes the click only dismiss.
	 */
	class InnerOnClickListener implements OnClickListener {
		private DialogPlugin plugin;
		private String callback;

		public InnerOnClickListener(String callback, DialogPlugin plugin) {
			this.plugin = plugin;
			this.callback = callback;
		}

		@Override
		public void onClick(View v) {
			if (this.callback != null) {
				// The callback name is called with no arguments, so "onOk" is sent as "onOk()".
				this.plugin.sendJavascript(this.callback + "()");
			}
			if (plugin.getDialog() != null) {
				plugin.getDialog().dismiss();
			}
		}

	}

	@Override
	public void onDestroy() {
		// Dismisses the last dialog so it is not left showing once the plugin is destroyed.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
