/*
 * Holds one process-wide default SharedPreferences instance.
 */
package com.jalnovo.applib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 保存应用的 SharedPreferences（DefaultModel 创建时初始化）
 */
public class HTAPreferenceUtils {
	private static SharedPreferences mSharedPreferences;

	public static synchronized void init(Context context) {
		// Only the first call loads it; later calls keep the same instance whatever Context they
		// pass.
		if (mSharedPreferences == null) {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
}
