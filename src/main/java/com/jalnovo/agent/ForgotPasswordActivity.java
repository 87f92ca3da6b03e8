/*
 * Runs a three-step password reset against the server at HtaApplication.getCurrentUrl() over
 * HTTPS: check that the mobile number is registered, ask for an SMS code, then verify the code and
 * post the new password. Each step starts only from the previous step's success callback, so
 * get_regist_sms runs only after the registration check returns -207, and reset_password runs only
 * after verify_sms_code returns 200. The current_* fields carry the trimmed input from the click
 * handlers into these asynchronous callbacks. A shared 60-second TimeCount locks the get-SMS
 * button while a code request is pending or recent.
 */
package com.jalnovo.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 *
 */
public class ForgotPasswordActivity extends Activity {
    private LinearLayout btn_back;
    private RelativeLayout btn_get_sms;
    private Button btn_submit;
    private TextView btn_get_sms_text;
    /**
     * Created once in onCreate and reused; start() is called for each SMS attempt, and the failure
     * handlers and onDestroy cancel it.
     */
    private TimeCount count_down_time;
    private EditText user_mobile;
    private EditText user_sms_code;
    private EditText user_password;
    private EditText user_password_again;

    /**
     * Trimmed snapshots of the inputs, filled when a button is pressed; submit_change_password
     * reads the mobile box again, so the verify and reset requests use its content at submit time.
     */
    private String current_mobile;
    private String current_sms_code;
    private String current_password;
    private String current_password_confirm;

    /**
     * One listener serves all three clickable views and routes by view id; any other id is
     * ignored.
     */
    private View.OnClickListener onclicklistener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back_forgot_pw:
                    finish();
                    break;
                case R.id.btn_get_sms_forgot_pw:
                    check_registed();
                    break;
                case R.id.btn_submit_forgot_pw:
                    submit_change_password();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        btn_back = (LinearLayout) findViewById(R.id.btn_back_forgot_pw);
        btn_get_sms = (RelativeLayout) findViewById(R.id.btn_get_sms_forgot_pw);
        btn_submit = (Button) findViewById(R.id.btn_submit_forgot_pw);
        btn_get_sms_text = (TextView) findViewById(R.id.btn_get_sms_text_forgot_pw);
        // 60000 ms total with 1000 ms ticks, so the SMS button stays locked for about a minute
        // after each request.
        count_down_time = new TimeCount(60000, 1000);
        btn_back.setOnClickListener(onclicklistener);
        btn_get_sms.setOnClickListener(onclicklistener);
        btn_submit.setOnClickListener(onclicklistener);
        user_mobile = (EditText) findViewById(R.id.user_mobile_forgot_pw);
        user_sms_code = (EditText) findViewById(R.id.sms_code_forgot_pw);
        user_password = (EditText) findViewById(R.id.password_forgot_pw);
        user_password_again = (EditText) findViewById(R.id.password_verify_forgot_pw);
    }

    // 1 验证手机号是否合法以及用户是否注册
    private static boolean isMobileNum(String telNum) {
        // Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then 9 more digits.
        // For example 13912345678 matches, while 12012345678 (second digit 2) and a 10-digit
        // number fail. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("^(1[3-9][0-9])\\d{8}$");
        Matcher m = p.matcher(telNum);
        return m.matches();
    }

    private void check_registed() {
        current_mobile = user_mobile.getText().toString().trim();
        // Checks run in order (network, empty, format), and only the first failing check shows its
        // toast; nothing is sent and the timer does not start unless all three pass.
        if (!CommonUtils.isNetWorkConnected(this)) {
            Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        } else if (current_mobile.length() == 0) {
            Toast.makeText(this, R.string.user_mobile_is_null, Toast.LENGTH_SHORT).show();
        } else if (!isMobileNum(current_mobile)) {
            Toast.makeText(this, R.string.user_mobile_is_not_valid, Toast.LENGTH_SHORT).show();
        } else {
            // The countdown starts before the request is sent, so the button locks at once and
            // repeat taps during the round trip are blocked.
            count_down_time.start();
            AsyncHttpClient asyncClient = new AsyncHttpClient();
            String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/check_mobile_registed";
            RequestParams params = new RequestParams();
            params.put("user_mobile", current_mobile);
            asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int Code = jsonObject.getInt("Code");
                        // A -207 from this endpoint leads on to the SMS request; 200 shows the
                        // not-registered message; any other code shows the server's Message text.
                        if (Code == -207) {
                            get_regist_sms();
                        } else if (Code == 200) {
                            Toast.makeText(ForgotPasswordActivity.this, R.string.user_mobile_is_not_registed,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            String error_msg = jsonObject.getString("Message");
                            try {
                                // Message arrives URL-encoded; decoding turns "+" into a space and
                                // %XX escapes into UTF-8 characters, so "a+b%21" becomes "a b!".
                                // If decoding fails, the raw text is shown.
                                error_msg = java.net.URLDecoder.decode(error_msg, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(ForgotPasswordActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing "Code" key only prints a stack trace; the
                        // user gets no toast and the countdown keeps running.
                        e.printStackTrace();
                    }
                }

                @SuppressLint("ShowToast")
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // CountDownTimer.cancel does not call onFinish, so it is called by hand here
                    // to restore the label and make the button clickable again.
                    count_down_time.cancel();
                    count_down_time.onFinish();
                    Toast.makeText(ForgotPasswordActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so they do not update views of a destroyed activity.
        count_down_time.cancel();
        super.onDestroy();
    }

    // 2 获取短信验证码
    private void get_regist_sms() {
        // Sends current_mobile as set by the last check_registed call. Note that this endpoint's
        // response is read with lower-case "code" and "message" keys, unlike the other three
        // calls.
        AsyncHttpClient asyncClient = new AsyncHttpClient();
        String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sms/test_send_sms_app";
        RequestParams params = new RequestParams();
        params.put("mobile", current_mobile);
        asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        Toast.makeText(ForgotPasswordActivity.this, R.string.sms_request_sent, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        String error_msg = jsonObject.getString("message");
                        try {
                            error_msg = java.net.URLDecoder.decode(error_msg, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ForgotPasswordActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @SuppressLint("ShowToast")
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Same unlock as in the registration check: cancel, then run onFinish directly so
                // the user can ask again at once.
                count_down_time.cancel();
                count_down_time.onFinish();
                Toast.makeText(ForgotPasswordActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 3 重置密码
    private void submit_change_password() {
        // All four fields are read again here; the mobile number is not checked for emptiness or
        // format before it is sent.
        current_mobile = user_mobile.getText().toString().trim();
        current_sms_code = user_sms_code.getText().toString().trim();
        current_password = user_password.getText().toString().trim();
        current_password_confirm = user_password_again.getText().toString().trim();
        // Only the first failing check shows its toast; no request is made unless all four checks
        // pass.
        if (current_sms_code.length() == 0) {
            Toast.makeText(this, R.string.sms_code_is_null, Toast.LENGTH_SHORT).show();
        } else if (current_password.length() == 0) {
            Toast.makeText(this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
        } else if (current_password_confirm.length() == 0) {
            Toast.makeText(this, R.string.password_verify_is_null, Toast.LENGTH_SHORT).show();
        } else if (!current_password.equals(current_password_confirm)) {
            Toast.makeText(this, R.string.password_verify_fail, Toast.LENGTH_SHORT).show();
        } else {
            AsyncHttpClient asyncClient = new AsyncHttpClient();
            String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/verify_sms_code";
            RequestParams params = new RequestParams();
            params.put("user_mobile", current_mobile);
            params.put("sms_code", current_sms_code);
            asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // On 200, the password captured at submit time is passed on to
                        // reset_password; any other code shows the decoded server message and
                        // stops the flow.
                        int code = jsonObject.getInt("Code");
                        if (code == 200) {
                            reset_password(current_mobile, current_password);
                        } else {
                            String error_msg = jsonObject.getString("Message");
                            try {
                                error_msg = java.net.URLDecoder.decode(error_msg, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(ForgotPasswordActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @SuppressLint("ShowToast")
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failure here does not touch the countdown, because this step never starts
                    // it.
                    Toast.makeText(ForgotPasswordActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The parameters shadow the EditText fields of the same names, so inside this method
     * user_mobile and user_password are the plain strings passed in.
     */
    private void reset_password(String user_mobile, String user_password) {
        AsyncHttpClient asyncClient = new AsyncHttpClient();
        String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/reset_password";
        RequestParams params = new RequestParams();
        params.put("user_mobile", user_mobile);
        params.put("user_new_password", user_password);
        // is_reset is sent as the fixed value 0 on every call from this screen.
        params.put("is_reset", 0);
        asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("Code");
                    if (code == 200) {
                        Toast.makeText(ForgotPasswordActivity.this, R.string.password_reset_succeed,
                                Toast.LENGTH_SHORT).show();
                        // Closes the screen only after the server confirms with 200; an error
                        // leaves the user on the form to retry.
                        finish();
                    } else {
                        String error_msg = jsonObject.getString("Message");
                        try {
                            error_msg = java.net.URLDecoder.decode(error_msg, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ForgotPasswordActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @SuppressLint("ShowToast")
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ForgotPasswordActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A non-static inner class, so it reaches the activity's button and label directly; its
     * callbacks touch those views.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        /**
         * Also called directly by the failure handlers, not only when the minute runs out; it puts
         * back the default label and re-enables the button.
         */
        public void onFinish() {// 计时完毕时触发
            btn_get_sms_text.setText("获取验证码");
            btn_get_sms.setClickable(true);
        }

        /**
         * Clickability is turned off again on each tick, and integer division truncates the
         * remaining time, so 59400 ms left shows as 59秒.
         */
        public void onTick(long millisUntilFinished) {// 计时过程显示
            btn_get_sms.setClickable(false);
            btn_get_sms_text.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
