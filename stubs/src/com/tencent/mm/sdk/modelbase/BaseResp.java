// Plain stand-in for the outside WeChat SDK, written from the app's callers; no WeChat behind it.
package com.tencent.mm.sdk.modelbase;

/** The result WeChat reports back for a request. */
public class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
