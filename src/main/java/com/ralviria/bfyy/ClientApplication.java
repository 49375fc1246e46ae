package com.ralviria.bfyy;

import android.content.Context;

import com.zendetro.jszx.GlobalApplication;

/**
 * The application named in the manifest; keeps its context for code without one.
 */
public class ClientApplication extends GlobalApplication {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
