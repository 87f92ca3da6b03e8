/*
 * Signs a user in with a mobile number and password, copies the returned profile into the
 * HtaApplication singleton, and registers the mobile as the push alias. It then downloads the
 * remote photo to local storage before finishing with RESULT_OK. login() checks the fields and
 * posts to the login endpoint. On Code 200 it hands off to download_photo(), which finishes the
 * activity on each of its paths. The progress dialog is shown in login() and dismissed by
 * whichever callback ends the flow. The screen also opens registration, whose RESULT_OK closes
 * this screen the same way, and password reset. Back returns RESULT_CANCELED.
 */
package com.jalnovo.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Matched in onActivityResult so only the registration chain's result closes this screen.
	 */
	public static final int REQUEST_CODE_REGIST = 11;
	
	private EditText user_mobile;
	private EditText password;
	private Button btn_login;
	private Button btn_regist;
	private LinearLayout btn_login_back;
	private Button forgot_password;
	
	/**
	 * Created once in onCreate and reused for every login attempt, including the photo download.
	 */
	private ProgressDialog login_dialog;
	
	private Handler handler = null;  
	    
	/**
	 * Kept as fields so the response callback can save exactly what was sent, even after login()
	 * has returned.
	 */
	private String current_mobile;
	private String current_pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.longin);

		user_mobile = (EditText) findViewById(R.id.user_mobile);
		password = (EditText) findViewById(R.id.user_password);
		btn_login = (Button) findViewById(R.id.btn_longin);
		btn_regist = (Button) findViewById(R.id.btn_registe);
		btn_login_back = (LinearLayout) findViewById(R.id.btn_login_back);
		forgot_password = (Button) findViewById(R.id.user_forgot_password);

		btn_login.setOnClickListener(onclicklistener);
		btn_regist.setOnClickListener(onclicklistener);
		btn_login_back.setOnClickListener(onclicklistener);
		forgot_password.setOnClickListener(onclicklistener);

		login_dialog = new ProgressDialog(this);
		login_dialog.setCanceledOnTouchOutside(false);
		login_dialog.setMessage(getString(R.string.please_wait));
		
		handler = new Handler() {  
            @Override  
            public void handleMessage(Message msg) {  
                if (msg.what == 0){  
                    String token = (String) msg.obj;  
                }  
            }  
        }; 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A completed registration counts as signed in, so OK is passed up to the caller.
		if (requestCode == REQUEST_CODE_REGIST && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_longin:
				login();
				break;
			case R.id.btn_registe:
				Intent intent = new Intent(LoginActivity.this,
						RegistUserOne.class);
				startActivityForResult(intent, REQUEST_CODE_REGIST);
				break;
			case R.id.btn_login_back:
				// RESULT_CANCELED lets the caller tell that no login happened.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.user_forgot_password:
				Intent intent_reset_pw = new Intent(LoginActivity.this,
						ForgotPasswordActivity.class);
				startActivity(intent_reset_pw);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs only after a successful login and reads the photo URL stored moments before. Each of
	 * its three paths sets the local photo path, returns RESULT_OK and finishes.
	 */
	private void download_photo(){
		
		final String current_remote_photo = HtaApplication.getInstance().getUserRemotePhoto();
		
		// An empty URL means there is no photo. No request is made, and the local path is cleared.
		if(current_remote_photo.length() != 0){
			
			final String downloadFilePath = Environment.getExternalStorageDirectory().toString() + "/downloadPhotos";
	        File dir = new File(downloadFilePath);
	        // Creates the download directory if it is absent, or if the path exists but is not a
	        // directory.
	        if(!dir.exists() || !dir.isDirectory()){
	            dir.mkdirs();
	        }
	        AsyncHttpClient asyncClient = new AsyncHttpClient();
	        asyncClient.get(current_remote_photo,
	  	          new BinaryHttpResponseHandler() {
	  	            @Override
	  	            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
	  	            	
	  	              	// The downloaded bytes are decoded and then re-encoded as JPEG at quality
	  	              	// 100, so the stored file is always JPEG whatever format was served.
	  	              	Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
	  	              	// The name combines the mobile and the current milliseconds. The delete
	  	              	// branch below only matters if that exact name already exists.
	  	              	File file = new File(downloadFilePath, HtaApplication.getInstance().getUserMobile()+System.currentTimeMillis()+".jpg");
	  	              	Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;    
	  	              	int quality = 100;    
	  	              	OutputStream stream = null;
	  	              	boolean is_written = false;
	  	              	
	  		      		try {  
	  		      			
	  		      			if(file.exists()){
	  		      				file.delete();
	  		      			}
	  		      			
	  		      			file.createNewFile();  
	  		      			stream = new FileOutputStream(file);      
	  		      			// compress reports whether the write succeeded. That result decides
	  		      			// below whether the path is stored.
	  		      			is_written = bmp.compress(format, quality, stream);    
	  		      			stream.close();  
	  		      		} catch (IOException e) {  
	  		      			is_written = false;
	  		      			e.printStackTrace();   
	  		      		} 
	  		      		
	  		      		// An empty string is the marker for no local photo, the same value the
	  		      		// other two paths store.
	  		      		HtaApplication.getInstance().setUserLocalPhoto(is_written ? file.getPath() : "");// 存放图片的路径
	  		      		
	  		      		setResult(RESULT_OK);
	  		      		
	  		      		if(login_dialog.isShowing()){
							login_dialog.dismiss();
						}
	  		      		
	  		      		finish();
	  		      		
	  	            }

	  	            @Override
  		      		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
  		      			
  		      			// The login itself succeeded; only the photo is missing.
  		      			HtaApplication.getInstance().setUserLocalPhoto("");
  		      			setResult(RESULT_OK);
  		      			if(login_dialog.isShowing()){
							login_dialog.dismiss();
						}
  			    		
  		      			finish();
  		      		}
	  	          });
	    }else{
	    	// The dialog is not dismissed here because finish() ends the activity right away.
	    	HtaApplication.getInstance().setUserLocalPhoto("");
	    	
	    	setResult(RESULT_OK);
    		finish();
	    }
		
	}

	/**
	 * Fields are trimmed before the empty checks, so input made only of spaces counts as empty.
	 */
	private void login() {

		if(!CommonUtils.isNetWorkConnected(this)){
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}else{
			
			current_mobile = user_mobile.getText().toString().trim();
		    current_pw = password.getText().toString().trim();
		
		     if(current_mobile.length() == 0){
				Toast.makeText(this, R.string.user_mobile_is_null, Toast.LENGTH_SHORT).show();
			 }else if(current_pw.length() == 0){
				Toast.makeText(this, R.string.user_password_is_null, Toast.LENGTH_SHORT).show();
			 }else{
				
				// Stays visible through the photo download and is dismissed only where the flow
				// ends.
				login_dialog.show();
				
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/login";
				RequestParams params = new RequestParams();
				
				params.put("user_mobile", current_mobile);
				params.put("password", current_pw);
				params.put("device_type", 2);
				
				asyncClient.post(uriPost,params, new AsyncHttpResponseHandler() {
				
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						
						String json = new String(responseBody);
						
						try {
							JSONObject jsonObject = new JSONObject(json);
							int Code = jsonObject.getInt("Code");
							// The same Code/Data/Message envelope as the other endpoints. Missing
							// keys throw into the catch below.
							String Data = jsonObject.getString("Data");
							
							if(Code == 200){//登陆成功
								
								// Every key below must be present. getString and getInt throw on a
								// missing key, which happens before any setter runs, so a partial
								// reply stores nothing.
								JSONObject object= new JSONObject(Data);
								
								String token_login = object.getString("UserToken");
								String user_name = object.getString("UserName");
								String user_nickname = object.getString("UserNickname");
								String user_age = object.getString("Age");
								String user_brand = object.getString("Brand");
								String user_gender = object.getString("Gender");
								// Stored as the registration status, the same setting that
								// InnerRegist later updates.
								int user_status = object.getInt("Status");
								String user_sharecode = object.getString("ShareCode");
								String user_info = object.getString("PersonalInfo");
								String user_photo = object.getString("UserPhoto");
								String user_alipay = object.getString("UserAlipay");
								String user_alipay_account = object.getString("UserAlipayAccount");
								String user_bank = object.getString("UserBank");
								String user_bank_account = object.getString("UserBankAccount");

								// The password is saved along with the token, so the whole session
								// comes from this one reply.
								HtaApplication.getInstance().setUserMobile(current_mobile);
								HtaApplication.getInstance().setPassword(current_pw);
								HtaApplication.getInstance().setToken(token_login);
								HtaApplication.getInstance().setUserAge(user_age);
								HtaApplication.getInstance().setUserBrand(user_brand);
								HtaApplication.getInstance().setUserGender(user_gender);
								HtaApplication.getInstance().setUserName(user_name);
								HtaApplication.getInstance().setUserNick(user_nickname);
								HtaApplication.getInstance().setUserType(2);
								HtaApplication.getInstance().setUserInfo(user_info);
								HtaApplication.getInstance().setUserRegStatus(user_status);
								HtaApplication.getInstance().setShareCode(user_sharecode);
								HtaApplication.getInstance().setUserRemotePhoto(user_photo);
								
								// Applies the same completeness rule InnerRegist uses, so both
								// screens agree on what the flags mean.
								if(user_alipay != null && user_alipay.length() != 0 && user_alipay_account != null && user_alipay_account.length() != 0){
									HtaApplication.getInstance().setUserAlipay(true);
								}else{
									HtaApplication.getInstance().setUserAlipay(false);
								}
								
								if(user_bank != null && user_bank.length() != 0 && user_bank_account != null && user_bank_account.length() != 0){
									HtaApplication.getInstance().setUserBank(true);
								}else{
									HtaApplication.getInstance().setUserBank(false);
								}
								
								// Uses the mobile number as the push alias; no result callback is
								// passed.
								JPushInterface.setAlias(getApplicationContext(), current_mobile, null);
								
								// The dialog stays up and the activity stays open until
								// download_photo() finishes.
								download_photo();
								
							}else{//服务器返回错误
								
								String error_msg = jsonObject.getString("Message");
								
								try {
									
									// Dismissed before the message is decoded, so the toast
									// appears without the dialog over it.
									if(login_dialog.isShowing()){
										login_dialog.dismiss();
									}
									error_msg = URLDecoder.decode(error_msg, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
								Toast.makeText(LoginActivity.this, error_msg, Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							if(login_dialog.isShowing()){
								login_dialog.dismiss();
							}
							Toast.makeText(LoginActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_SHORT).show();
						}
						
					}

                    @SuppressLint("ShowToast")
                    @Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if(login_dialog.isShowing()){
							login_dialog.dismiss();
						}
					}
				});
			 }
		}
	}
	
}
