/*
 * Checks connectivity through ConnectivityManager's active network.
 */
package com.jalnovo.applib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {

	/**
	 * 检测网络是否可用：当前活动网络存在并已连接
	 */
	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager connectivity_manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = connectivity_manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected. A network that exists but
		// is still connecting also gives false.
		return network_info != null && network_info.isConnected();
	}
}
