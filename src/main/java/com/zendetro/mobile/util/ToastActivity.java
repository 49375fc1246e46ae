package com.zendetro.mobile.util;

/**
 * 持有 ToastHandler 的界面
 */
public interface ToastActivity {
	ToastHandler getToastHandler();
}
