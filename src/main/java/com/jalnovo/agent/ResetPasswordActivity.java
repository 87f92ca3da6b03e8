/*
 * Lets a logged-in user change their password by entering the old password and the new one twice.
 * The mobile number comes from the application object when the screen is created, not from the
 * form. Submitting validates the inputs locally, then posts the old and new passwords to the reset
 * endpoint. On success it shows a confirmation and closes. Otherwise it shows the server's decoded
 * message or a no-response notice.
 */
package com.jalnovo.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {
	
	private EditText user_old_password;
	private EditText user_password;
	private EditText user_password_again;
	
	private LinearLayout btn_back;
	private Button btn_submit;
	
	private String user_mobile;
	private String current_user_old_password;
	private String current_password;
	private String current_password_confirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		// Read once here, so the value is taken from the application object as it stands when the
		// screen opens.
		user_mobile=HtaApplication.getInstance().getUserMobile();
		
		btn_back=(LinearLayout) findViewById(R.id.btn_back_reset_pw);
		btn_submit=(Button) findViewById(R.id.btn_submit_reset_pw);
		btn_back.setOnClickListener(onclicklistener);
		btn_submit.setOnClickListener(onclicklistener);
		
		user_old_password=(EditText) findViewById(R.id.user_old_pw_reset_pw);
		user_password=(EditText) findViewById(R.id.password_reset_pw);
		user_password_again=(EditText) findViewById(R.id.password_verify_reset_pw);
	}
	
	private View.OnClickListener onclicklistener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back_reset_pw:
				ResetPasswordActivity.this.finish();
				break;
			case R.id.btn_submit_reset_pw:
				// Passes the mobile stored in the field, which is the value read in onCreate.
				reset_password(user_mobile);
				break;
			default:
				break;
			}
		}
	};
	
	private void reset_password(String user_mobile){
		// Each input is trimmed, so leading and trailing spaces are never part of a password that
		// is checked or sent.
		current_user_old_password=user_old_password.getText().toString().trim();
		current_password=user_password.getText().toString().trim();
		current_password_confirm=user_password_again.getText().toString().trim();
		// Network availability is checked before any field, so offline the user sees only the
		// network message, even if fields are empty.
		if(!(CommonUtils.isNetWorkConnected(this))){
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}else if(current_user_old_password.length()==0){
			Toast.makeText(this, R.string.user_old_pw_is_null, Toast.LENGTH_SHORT).show();
		}else if(current_password.length()==0){
			Toast.makeText(this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
		}else if(current_password_confirm.length()==0){
			Toast.makeText(this, R.string.password_verify_is_null, Toast.LENGTH_SHORT).show();
		}else if(!current_password.equals(current_password_confirm)){
			Toast.makeText(this, R.string.password_verify_fail, Toast.LENGTH_SHORT).show();
		}else{
			AsyncHttpClient asyncClient=new AsyncHttpClient();
			String uriPost="https://"+HtaApplication.getCurrentUrl()+"/sales_server/reset_password";
			RequestParams params=new RequestParams();
			params.put("user_mobile", user_mobile);
			// The old password goes under "user_password" and the new one under
			// "user_new_password". "is_reset" is sent as 1 on every request from this screen.
			params.put("user_password", current_user_old_password);
			params.put("user_new_password", current_password);
			params.put("is_reset", 1);
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int code, Header[] header, byte[] content) {
					String response_message=new String(content);
					try {
						JSONObject response=new JSONObject(response_message);
						// Only a 200 in the body's "Code" counts as success and closes the screen.
						// A body that isn't valid JSON is only logged and the screen stays open.
						if(response.getInt("Code")==200){
							Toast.makeText(ResetPasswordActivity.this, R.string.password_reset_succeed_reset, Toast.LENGTH_SHORT).show();
							ResetPasswordActivity.this.finish();
						}else{
							String error_msg=response.getString("Message");
							try {
								// If decoding throws, the undecoded server message is shown.
								error_msg=URLDecoder.decode(error_msg,"utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Toast.makeText(ResetPasswordActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@SuppressLint("ShowToast")
				@Override
				public void onFailure(int code, Header[] header, byte[] content,
						Throwable arg3) {
					Toast.makeText(ResetPasswordActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}
}
