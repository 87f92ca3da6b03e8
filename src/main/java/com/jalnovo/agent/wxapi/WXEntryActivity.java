/*
 * Handles the WeChat SDK's reply after a share by showing a long toast chosen from the reply's
 * error code, with a fallback message for any unlisted code, and then closes.
 */
package com.jalnovo.agent.wxapi;

import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onResp(BaseResp resp) {
        String result = null;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "分享被拒绝";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "分享取消";
                break;
            case BaseResp.ErrCode.ERR_OK:
                result = "分享成功";
                break;
            default:
                result = "未知分享错误";
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        // The activity only receives this callback, so it closes right after showing the result.
        finish();
    }
}
