/*
 * Edit screen for a user's Alipay and bank payout details, backed by two POST calls to the sales
 * server that both send the mobile number and token from HtaApplication. On create it asks the
 * server for the stored details. The response callback URL-decodes them into the got_* fields and
 * sends message 1 to handler, which copies those fields into the form. The done button checks the
 * form and posts it back; on a 200 reply it records on HtaApplication whether each payout method
 * is filled in, then closes. Network and server errors show up only as toasts.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

public class UpdatePayAccountActivity extends Activity {
	private LinearLayout btn_update_back;
	private Button btn_update_done;
	private EditText alipay_name;
	private EditText alipay_account;
	private Spinner bank;
	private EditText bank_account;
	
	/**
	 * Server values after URL decoding; written by the fetch callback and read only by the handler
	 * when it fills the form.
	 */
	private String got_alipay_name;
	private String got_alipay_account;
	private String got_bank;
	private String got_bank_account;
	
	/**
	 * Bound to the main looper, so handleMessage updates the form views on the UI thread even
	 * though the message is sent from the response callback.
	 */
	private Handler handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_pay_account);
		
		alipay_name = (EditText)findViewById(R.id.update_alipay_name);
		alipay_account = (EditText)findViewById(R.id.update_alipay_account);
		bank = (Spinner)findViewById(R.id.update_bank);
		bank_account = (EditText)findViewById(R.id.update_bank_account);
		
		
		btn_update_back = (LinearLayout)findViewById(R.id.btn_update_pay_account_back);
		btn_update_done = (Button)findViewById(R.id.btn_update_pay_account_done);
		
		btn_update_back.setOnClickListener(onclicklistener);
		btn_update_done.setOnClickListener(onclicklistener);
		
		// The fetch is asynchronous; the form stays empty until its response arrives and message 1
		// is handled.
		get_account_info();
		
		handler = new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg){
				if(msg.what == 1){
					// The bank is matched by the suffix of the stored name against six names in
					// turn, and the resulting index must follow the spinner's item order. A name
					// matching none stays at 0, the first entry; for example a value ending in the
					// fourth name gives index 3.
					int current_bank_idx = 0;
					if(got_bank.endsWith("中国银行")){
						current_bank_idx = 0;
					}else if(got_bank.endsWith("工商银行")){
						current_bank_idx = 1;
					}else if(got_bank.endsWith("建设银行")){
						current_bank_idx = 2;
					}else if(got_bank.endsWith("农业银行")){
						current_bank_idx = 3;
					}else if(got_bank.endsWith("招商银行")){
						current_bank_idx = 4;
					}else if(got_bank.endsWith("交通银行")){
						current_bank_idx = 5;
					}
					
					alipay_name.setText(got_alipay_name);
					alipay_account.setText(got_alipay_account);
					bank.setSelection(current_bank_idx);
					bank_account.setText(got_bank_account);
				}
			}
		};
	}
	
	/**
	 * Shared by the back and done buttons and dispatched on view id; back closes without saving
	 * anything.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
				case R.id.btn_update_pay_account_back:
					finish();
					break;
				case R.id.btn_update_pay_account_done:
					submit_update();
					break;
			}
		}
	};
	
	/*获取用户原始账户信息*/
	private void get_account_info(){
		/*
		 * 检查网络连通性
		 */
		Boolean connectivity = CommonUtils.isNetWorkConnected(this);
		// Without a connection only a toast is shown and no request is made, so the form stays
		// empty.
		if (!connectivity) {
			Toast.makeText(this,
					R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
		} else {
			
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/get_user_pay_account";
			
			RequestParams params = new RequestParams();
			params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
			params.put("user_token", HtaApplication.getInstance().getToken());
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler(){
				
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String json = new String(responseBody);
					try {
						
						JSONObject jsonObject = new JSONObject(json);
						// Code is the application-level status inside the JSON body; only 200
						// counts as success, and anything else shows the server's Message text.
						int Code = jsonObject.getInt("Code");
						
						// Data holds a nested JSON object serialized as a string, so it is parsed
						// a second time below.
						String Data = jsonObject.getString("Data");
						
						if(Code == 200){

							JSONObject jsonObjectData = new JSONObject(Data);
							got_alipay_name = jsonObjectData.getString("BandAlipayName");
							got_alipay_account = jsonObjectData.getString("BandAlipayAccount");
							got_bank = jsonObjectData.getString("BandBank");
							got_bank_account = jsonObjectData.getString("BandBankAccount");

							try {
								// Each field arrives URL-encoded; decoding turns sequences such as
								// %20 or + back into characters before they are shown.
								got_alipay_name = URLDecoder.decode(got_alipay_name,"utf-8");
								got_alipay_account = URLDecoder.decode(got_alipay_account,"utf-8");
								got_bank = URLDecoder.decode(got_bank, "utf-8");
								got_bank_account = URLDecoder.decode(got_bank_account, "utf-8");
								
								// Reached only after all four decodes succeed, so the handler
								// fills the form from a fully decoded set.
								Message msg = handler.obtainMessage();
								msg.what = 1;
								handler.sendMessage(msg);
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
						}else{
							String error_msg = jsonObject.getString("Message");
							try {
								// If decoding fails, the raw, still-encoded message is shown
								// instead.
								error_msg = URLDecoder.decode(error_msg, "utf-8");
					    	} catch (UnsupportedEncodingException e) {
					    		e.printStackTrace();
					    	}
							Toast.makeText(UpdatePayAccountActivity.this,
								error_msg,
								Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed body or a missing key ends the callback with no message to
						// the user.
						e.printStackTrace();
					}
				}
				
				// Every failure status, including the 404 and 500 branches, shows the same
				// no-response toast.
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
					// When Http response code is '404'
					if(statusCode == 404){
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
					// When Http response code is '500'
					else if(statusCode == 500){
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
					// When Http response code other than 404, 500
					else{
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
					
				}
			});
		}
	}
	
	/*提交更新后的账户信息*/
	private void submit_update(){
		/*
		 * 检查网络连通性
		 */
		Boolean connectivity = CommonUtils.isNetWorkConnected(this);
		if (!connectivity) {
			Toast.makeText(this,
					R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
		} else {

			// Text fields are trimmed so whitespace-only input counts as empty; the spinner value
			// is taken as is.
			final String current_alipay_name = alipay_name.getText().toString().trim();
			final String current_alipay_account = alipay_account.getText().toString().trim();
			final String current_bank = bank.getSelectedItem().toString();
			final String current_bank_account = bank_account.getText().toString().trim();
			// Accepted when at least one complete pair is present: both Alipay fields, or a bank
			// plus a bank account. For example, name "A" with an empty Alipay account still passes
			// if the bank account is "123".
			if((current_alipay_name.length() != 0 && current_alipay_account.length() != 0) 
			    || (current_bank.length() != 0 && current_bank_account.length() != 0) ){
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/update_user_pay_account";
				
				RequestParams params = new RequestParams();
				params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
				params.put("user_token", HtaApplication.getInstance().getToken());
				
				// All four values are sent even when one pair is incomplete; empty ones go as
				// empty strings.
				params.put("band_alipay_name", current_alipay_name);
				params.put("band_alipay_account", current_alipay_account);
				params.put("band_bank", current_bank);
				params.put("band_bank_account", current_bank_account);
				
				asyncClient.post(uriPost, params, new AsyncHttpResponseHandler(){
					
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String json = new String(responseBody);
						try {
							
							JSONObject jsonObject = new JSONObject(json);
							int Code = jsonObject.getInt("Code");
							
							String Data = jsonObject.getString("Data");
							
							/*成功*/
							if(Code == 200){
							    // Data must parse as a JSON object; if it does not, the
							    // JSONException below is caught and the screen stays open with no
							    // flags changed.
							    JSONObject jsonObjectData = new JSONObject(Data);
								// The flags mirror what was just submitted: each is true only when
								// both values of its pair are non-empty, so clearing a pair and
								// saving sets its flag to false.
								if(current_alipay_name != null && current_alipay_name.length() != 0 
								    && current_alipay_account != null && current_alipay_account.length() != 0){
									HtaApplication.getInstance().setUserAlipay(true);
								}else{
									HtaApplication.getInstance().setUserAlipay(false);
								}
								if(current_bank != null && current_bank.length() != 0 
								    && current_bank_account != null && current_bank_account.length() !=0){
									HtaApplication.getInstance().setUserBank(true);
								}else{
									HtaApplication.getInstance().setUserBank(false);
								}
								
								// The screen closes only after the server accepts the update.
								finish();
							}else{
								String error_msg = jsonObject.getString("Message");
								try {
									error_msg = URLDecoder.decode(error_msg, "utf-8");
						    	} catch (UnsupportedEncodingException e) {
						    		e.printStackTrace();
						    	}
								Toast.makeText(UpdatePayAccountActivity.this,
									error_msg,
									Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						
						// When Http response code is '404'
						if(statusCode == 404){
							Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
						// When Http response code is '500'
						else if(statusCode == 500){
							Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
						// When Http response code other than 404, 500
						else{
							Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
						
					}
				});
			}else{
				// Shown when neither pair is complete; no request is made.
				Toast.makeText(UpdatePayAccountActivity.this, 
						R.string.reg_pay_info_null, 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
