// Plain stand-in for the outside share SDK, written from the app's callers; no WeChat behind it.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Started with WeChat's share result as int extra "errCode" (a BaseResp.ErrCode value) and hands
 * it to onResp. Without the extra the result is unknown (-1).
 */
public abstract class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseResp resp = new BaseResp();
		resp.errCode = getIntent().getIntExtra("errCode", -1);
		onResp(resp);
	}

	public abstract void onResp(BaseResp resp);
}
