/*
 * Runs the first step of registration: the user enters a mobile number, requests an SMS code, and
 * fills in the code, password, confirmation and an optional share code. Tapping the SMS button
 * first asks the server whether the number may register, and only if that succeeds does it request
 * the SMS, which also starts a 60-second countdown that blocks repeat taps. Tapping next validates
 * the fields locally, checks the SMS code on the server, and on success opens RegistUseSecond with
 * the mobile, share code and password. The result of that second step closes this screen and is
 * passed back to whoever opened it.
 */
package com.jalnovo.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

public class RegistUserOne extends Activity{
	
	/**
	 * Request code used when starting RegistUseSecond; onActivityResult only reacts to results
	 * carrying this code.
	 */
	public static final int REQUEST_CODE_REGIST_NEXT = 11;
	
	private EditText user_mobile;
	private EditText sms_code;
	private EditText share_code;
	private EditText password;
	private EditText password_confirm;
	
	private LinearLayout btn_back;
	private RelativeLayout btn_get_sms;
	private Button btn_next;
	private TextView send_sms_text;
	
	private TimeCount count_down_time;
	
	/**
	 * Filled from the inputs each time the SMS button or the next button is tapped, and read later
	 * inside the HTTP callbacks, so they hold the values as they were at tap time.
	 */
	private String current_mobile;
	private String current_sms_code;
	private String current_password;
	private String current_password_confirm;
	private String current_share_code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.origin_regist);
		
		user_mobile=(EditText) findViewById(R.id.user_mobile_reg);
		sms_code=(EditText) findViewById(R.id.sms_code);
		share_code=(EditText) findViewById(R.id.share_code);
		password=(EditText) findViewById(R.id.password_reg);
		password_confirm=(EditText) findViewById(R.id.password_reg_verify);
		
		btn_back=(LinearLayout) findViewById(R.id.btn_back_reg);
		btn_get_sms=(RelativeLayout) findViewById(R.id.btn_get_sms);
		btn_next=(Button) findViewById(R.id.btn_next_reg);
		send_sms_text=(TextView) findViewById(R.id.btn_get_sms_text);
		// 60000 ms total with a 1000 ms tick, so the SMS button stays disabled for about a minute
		// after each request.
		count_down_time=new TimeCount(60000,1000);
		
		btn_back.setOnClickListener(onclicklistener);
		btn_get_sms.setOnClickListener(onclicklistener);
		btn_next.setOnClickListener(onclicklistener);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the OK and the cancel result from the second step close this screen with the same
		// code. Any other result code leaves the user here.
		if(requestCode==REQUEST_CODE_REGIST_NEXT && resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		if(requestCode==REQUEST_CODE_REGIST_NEXT && resultCode==RESULT_CANCELED){
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the countdown so no tick touches the views after the activity is gone.
		count_down_time.cancel();
		super.onDestroy();
	}
	
	/**
	 * Routes taps by view id. The SMS button goes through the registration check before any SMS is
	 * sent.
	 */
	public View.OnClickListener onclicklistener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back_reg:
				RegistUserOne.this.finish();
				break;
			case R.id.btn_get_sms:
				check_registed();
				break;
			case R.id.btn_next_reg:
				check_valid();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * The whole string must be 11 digits: a 1, a digit from 3 to 9, then nine more digits. For
	 * example "13812345678" matches, while "12012345678" fails on its second digit.
	 */
	private static boolean isMobileNum(String telNum){           
        Pattern p = Pattern.compile("^(1[3-9][0-9])\\d{8}$");  
        Matcher m = p.matcher(telNum);  
        return m.matches(); 
    }
	
	//获取注册短信验证码
	private void get_regist_sms(){
		// The countdown starts only after the network, empty and format checks pass, so invalid
		// input never locks the button.
		if(!(CommonUtils.isNetWorkConnected(this))){
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}else{
			// Re-reads the input into a local variable that hides the field of the same name.
			String current_mobile=user_mobile.getText().toString().trim();
			if(current_mobile.length()==0){
				Toast.makeText(this, R.string.user_mobile_is_null, Toast.LENGTH_SHORT).show();
			}else if(!isMobileNum(current_mobile)){
				Toast.makeText(this, R.string.user_mobile_is_not_valid, Toast.LENGTH_SHORT).show();
			}else{
				// Starts before the request is sent. onFailure undoes it, so a failed send does
				// not leave the button disabled for a full minute.
				count_down_time.start();
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				String uriPost="https://"+HtaApplication.getCurrentUrl()+"/sms/test_send_sms_app";
				RequestParams params=new RequestParams();
				params.put("mobile", current_mobile);
				asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int code, Header[] arg1, byte[] content) {
						String response_message=new String(content);
						try {
							JSONObject response=new JSONObject(response_message);
							// This endpoint's reply uses lowercase "code" and "message" keys,
							// unlike the other endpoints here, which use "Code" and "Message".
							if(response.getInt("code")==200){
								Toast.makeText(RegistUserOne.this, R.string.sms_request_sent, Toast.LENGTH_SHORT).show();
							}else{
								String error_msg=response.getString("message");
								try {
									// The server's message is URL-decoded before display. If
									// decoding throws, the raw text is shown instead.
									error_msg=URLDecoder.decode(error_msg,"utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								Toast.makeText(RegistUserOne.this, error_msg, Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e) {
							// A body that isn't valid JSON is only logged, and the user sees
							// nothing.
							e.printStackTrace();
						}
					}
					
					@SuppressLint("ShowToast")
					@Override
					public void onFailure(int code, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// cancel alone does not call onFinish, so it is called directly to restore
						// the label and make the button clickable again.
						count_down_time.cancel();
						count_down_time.onFinish();
						Toast.makeText(RegistUserOne.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	//检测手机是否可以注册
	private void check_registed(){
		current_mobile=user_mobile.getText().toString().trim();
		AsyncHttpClient asyncClient=new AsyncHttpClient();
		String uriPost="https://"+HtaApplication.getCurrentUrl()+"/sales_server/check_mobile_registed";
		RequestParams params=new RequestParams();
		params.put("user_mobile", current_mobile);
		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int code, Header[] arg1, byte[] content) {
				String response_message=new String(content);
				try {
					JSONObject response=new JSONObject(response_message);
					// Only a 200 in the body's "Code" moves on to sending the SMS. Any other code
					// shows the server's decoded "Message".
					if(response.getInt("Code")==200){
						get_regist_sms();
					}else{
						String error_msg=response.getString("Message");
						try {
							error_msg=URLDecoder.decode(error_msg,"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(RegistUserOne.this, error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@SuppressLint("ShowToast")
			@Override
			public void onFailure(int code, Header[] header, byte[] content,
					Throwable arg3) {
				Toast.makeText(RegistUserOne.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
			}
			
		});
	}

	//注册时校验验证码和密码
	private void check_valid(){
		current_mobile=user_mobile.getText().toString().trim();
		current_sms_code=sms_code.getText().toString().trim();
		current_password=password.getText().toString().trim();
		current_password_confirm=password_confirm.getText().toString().trim();
		current_share_code=share_code.getText().toString().trim();
		// Checks run in order and only the first failure is reported. For example, an empty
		// password with a filled SMS code shows only the empty-password message. The share code is
		// not checked, so it may be empty.
		if(current_sms_code.length()==0){
			Toast.makeText(this, R.string.sms_code_is_null, Toast.LENGTH_SHORT).show();
		}else if(current_password.length()==0){
			Toast.makeText(this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
		}else if(current_password_confirm.length()==0){
			Toast.makeText(this, R.string.password_verify_is_null, Toast.LENGTH_SHORT).show();
		}else if(!current_password.equals(current_password_confirm)){
			Toast.makeText(this, R.string.password_verify_fail, Toast.LENGTH_SHORT).show();
		}else{
			AsyncHttpClient asyncClient=new AsyncHttpClient();
			String uriPost="https://"+HtaApplication.getCurrentUrl()+"/sales_server/verify_sms_code";
			RequestParams params=new RequestParams();
			params.put("user_mobile", current_mobile);
			params.put("sms_code",current_sms_code);
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int code, Header[] header, byte[] content) {
					String response_message=new String(content);
					try {
						JSONObject response=new JSONObject(response_message);
						// On 200 the values captured at tap time go to RegistUseSecond under
						// "user_mobile", "share_code" and "pass_word". The request code lets
						// onActivityResult close this step when that screen returns.
						if(response.getInt("Code")==200){
							Intent intent=new Intent();
							intent.putExtra("user_mobile", current_mobile);
							intent.putExtra("share_code", current_share_code);
							intent.putExtra("pass_word", current_password);
							intent.setClass(RegistUserOne.this, RegistUseSecond.class);
							startActivityForResult(intent, REQUEST_CODE_REGIST_NEXT);
						}else{
							String error_msg=response.getString("Message");
							try {
								error_msg=URLDecoder.decode(error_msg,"utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Toast.makeText(RegistUserOne.this, error_msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@SuppressLint("ShowToast")
				@Override
				public void onFailure(int code, Header[] header, byte[] content,
						Throwable arg3) {
					Toast.makeText(RegistUserOne.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}
	
	/**
	 * Shows the remaining whole seconds on the SMS button and keeps it unclickable while running.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the default label once the time runs out or after a failed send.
			send_sms_text.setText("获取验证码");
			btn_get_sms.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_get_sms.setClickable(false);
			// Integer division drops the fraction, so 45300 ms left shows as "45秒".
			send_sms_text.setText(millisUntilFinished / 1000+"秒");
		}
	}
	
}
