package com.zendetro.jszx;

import android.app.Application;

import java.util.Map;

/**
 * The application object; resourceMap maps resource names to ids for the shared screens
 * (filled by MainActivity or StandAlone, read by WebPageActivity and the capture screen).
 */
public class GlobalApplication extends Application {
	public Map<String, Integer> resourceMap;
}
