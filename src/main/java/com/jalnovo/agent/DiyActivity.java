/*
 * Collects a custom request made up of a name, a phone and free text, and posts it to add_diy.
 * Name and phone are prefilled from HtaApplication when a mobile and token are stored. submit_diy
 * checks connectivity first, then each field in turn, and sends only when all three are non-empty.
 * On a Code 200 reply, a MyAlertDialog offers either to close the screen or to clear the text for
 * another request.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class DiyActivity extends Activity {
	private LinearLayout btn_back;
	private Button btn_submit;
	private TextView diy_name;
	private TextView diy_phone;
	private TextView diy_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diy);
		btn_back = (LinearLayout)this.findViewById(R.id.btn_diy_back);
		btn_submit = (Button)this.findViewById(R.id.btn_diy_submit);
		diy_name = (TextView)this.findViewById(R.id.diy_name);
		diy_phone = (TextView)this.findViewById(R.id.diy_phone);
		diy_content = (TextView)this.findViewById(R.id.diy_content);

		String current_user_mobile = HtaApplication.getInstance().getUserMobile();
		String current_user_token = HtaApplication.getInstance().getToken();
		// Both values must be non-null for the fields to be prefilled; otherwise the fields start
		// empty.
		if(current_user_mobile != null && current_user_token != null){
			diy_name.setText(HtaApplication.getInstance().getUserNick());
			diy_phone.setText(HtaApplication.getInstance().getUserMobile());		
		}
		btn_back.setOnClickListener(onclicklistener);
		btn_submit.setOnClickListener(onclicklistener);
	}
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.btn_diy_back:
					DiyActivity.this.finish();
					break;
				case R.id.btn_diy_submit:
					DiyActivity.this.submit_diy();
					break;
			}
		}
	};
	
	//=======================================================================================
	private void submit_diy(){
		// The connectivity check comes first, so with no network no field is validated.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(DiyActivity.this, R.string.network_isnot_available,Toast.LENGTH_SHORT).show();
		}else{
			final String current_diy_name = diy_name.getText().toString().trim();
			final String current_diy_phone = diy_phone.getText().toString().trim();
			final String current_diy_content = diy_content.getText().toString().trim();
			// Fields are checked in the order name, phone, content, and only the first empty one
			// gets a toast. Text made only of spaces counts as empty after trim.
			if (current_diy_name.length() == 0) {
				Toast.makeText(DiyActivity.this, R.string.diy_name_is_null,Toast.LENGTH_SHORT).show();
			}else if (current_diy_phone.length() == 0) {
				Toast.makeText(DiyActivity.this, R.string.diy_phone_is_null,Toast.LENGTH_SHORT).show();
			}else if (current_diy_content.length() == 0) {
				Toast.makeText(DiyActivity.this, R.string.diy_content_is_null,Toast.LENGTH_SHORT).show();
			}else{
				// 声明网络连接对象
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				String url = HtaApplication.getCurrentUrl();
				String uriPost = "https://" + url + "/sales_server/add_diy";
				RequestParams params = new RequestParams();
				// The typed phone is sent as user_mobile, and no token is included in this
				// request.
				params.put("user_mobile", current_diy_phone);
				params.put("user_name", current_diy_name);
				params.put("diy_content", current_diy_content);
				asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
					// 请求成功
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(json);
							int Code = jsonObject.getInt("Code");
							// getString throws when Data is missing, which sends even a Code 200
							// reply into the JSONException catch, so no dialog is built.
							String Data = jsonObject.getString("Data");
							if (Code == 200) {
							
								final MyAlertDialog ad = new MyAlertDialog(DiyActivity.this);
								ad.setMessage("惠淘车已经收到您的定制信息 \n 我们会尽快与您取得联系");
								ad.setPositiveButton(getString(R.string.dialog_ok), new View.OnClickListener() {
									public void onClick(View v) {
										ad.dismiss();
										DiyActivity.this.finish();
									}
								});
								// The second button clears only the request text and keeps the
								// name and phone, so another request can be sent from the same
								// screen.
								ad.setNegativeButton(getString(R.string.dialog_diy_agin), new View.OnClickListener() {
									public void onClick(View v) {
										diy_content.setText("");
										ad.dismiss();
										
									}
								});			
							} else {
								// The error text is read from "Message", URL-decoded as UTF-8 and
								// toasted. If decoding throws UnsupportedEncodingException, the
								// raw text is used.
								String error_msg = jsonObject.getString("Message");
								try {
									error_msg = URLDecoder.decode(error_msg, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								Toast.makeText(DiyActivity.this,error_msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					// 请求失败
					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
						// Transport errors and non-2xx replies end here with a generic toast shown
						// through the application context.
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond,Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	//=======================================================================================
	
}
