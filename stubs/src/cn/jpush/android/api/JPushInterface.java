// Plain stand-in for the outside push service SDK, written from the app's callers; no push cloud behind it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/** Keeps the alias this device was given; no messages ever arrive, as there is no push cloud. */
public class JPushInterface {

	private static boolean debug_mode;
	private static String alias;

	public static void setDebugMode(boolean debug) {
		debug_mode = debug;
	}

	public static void init(Context context) {
		log("init");
	}

	public static void onResume(Context context) {
		log("onResume");
	}

	public static void onPause(Context context) {
		log("onPause");
	}

	/** Keeps the alias and answers the callback, if any, with success (0). */
	public static void setAlias(Context context, String new_alias, TagAliasCallback callback) {
		alias = new_alias;
		log("alias " + new_alias);
		if (callback != null) {
			// Calls back at once, inside setAlias; JPush answers later, from its servers.
			callback.gotResult(0, new_alias, null);
		}
	}

	/** The alias last set (null before any); for tests. */
	public static String getAlias() {
		return alias;
	}

	private static void log(String msg) {
		if (debug_mode) {
			Log.d("JPushInterface", msg);
		}
	}
}
