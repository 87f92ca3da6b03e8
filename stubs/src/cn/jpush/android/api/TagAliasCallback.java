// Plain stand-in for the outside push service SDK, written from the app's callers; no push cloud behind it.
package cn.jpush.android.api;

import java.util.Set;

/** Told the outcome of JPushInterface.setAlias: code 0 is success. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
