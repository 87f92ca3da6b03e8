/*
 * Lists the signed-in user's vouchers. onCreate binds the views and buttons, starts one POST for
 * the voucher list, and installs a Handler that switches between the list and an empty
 * placeholder. The HTTP callback parses the JSON reply into string arrays in vocher_info, gives
 * them to the shared adapter and posts message 0 to the handler. The handler then decides what is
 * visible. Server errors show a toast with the decoded message, and request failures show a fixed
 * string resource.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.agent.adapter.MyVocherAdapter;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVocherActivity extends Activity {
	private RelativeLayout vocher_default;
	private ListView listView;
	private MyVocherAdapter list_adapter;
	private LinearLayout btn_back;
	private TextView btn_rules;
	private Handler handler = null;
	/**
	 * Rows received so far. Each row is a 20-slot array in which only slots 0 to 3 (title, amount,
	 * status, expiry) are filled, and new rows are appended rather than replacing old ones.
	 */
	private List<String[]> vocher_info = new ArrayList<String[]>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_vocher);
		vocher_default = (RelativeLayout)findViewById(R.id.vocher_default);
		listView = (ListView)findViewById(R.id.list_vocher);
		list_adapter = new MyVocherAdapter(this);
		btn_back = (LinearLayout)findViewById(R.id.btn_back_vocher);
		btn_rules = (TextView)findViewById(R.id.btn_vocher_rules);
		btn_back.setOnClickListener(onclicklistener);
		btn_rules.setOnClickListener(onclicklistener);
		get_vocher_data();
		// Message 0 signals that vocher_info and the adapter have both been filled.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// An empty list, e.g. VocherList of [], shows the placeholder and hides the
					// ListView.
					if (vocher_info.size() > 0) {
						vocher_default.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						listView.setAdapter(list_adapter);
					}
					else{
						vocher_default.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
			}
		};
	}
	
	/**
	 * Shared by the back and rules buttons, and dispatches on the clicked view's id.
	 */
	public  View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back_vocher:
				finish();
				break;
				
			case R.id.btn_vocher_rules:
				Intent intent = new Intent(MyVocherActivity.this, VocherTextActivity.class);
				startActivity(intent);
				break;
				
			default:
				break;
			}
		}
	};
	/**
	 * Sends the stored mobile number and token to get_vocher_list on the current server host. The
	 * reply is expected as a JSON object with Code, Data and Message, where Data is itself a JSON
	 * string holding VocherList.
	 */
	private void get_vocher_data() {
		
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost = "https://" + HtaApplication.getCurrentUrl()
		+ "/sales_server/get_vocher_list";
		
		RequestParams params = new RequestParams();
		params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
		params.put("user_token", HtaApplication.getInstance().getToken());
		asyncClient.post(uriPost, params, new  AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");		
					// Data is read before Code is checked, so a reply without Data throws, lands
					// in the catch below, and shows no toast.
					String Data = jsonObject.getString("Data");		
					if (Code == 200) {
						JSONObject jsonObjectData = new JSONObject(Data);
						jsonObjectData.getInt("VocherTotal");
						String vocher_list = jsonObjectData.getString("VocherList");
						JSONArray jarray = new JSONArray(vocher_list);
						int lenth = jarray.length();
						// The adapter is given the row count before setVocherInfo hands it the
						// rows.
						list_adapter.setCount(lenth);
						for(int i = 0; i < lenth; i++)
						{
							JSONObject tempobj = jarray.getJSONObject(i);
							String vocher_title = tempobj.getString("VocherTitle");
							String vocher_amount = tempobj.getString("VocherAmount");
							String vocher_status = tempobj.getString("VocherStatus");
							String vocher_expire = tempobj.getString("VocherExpire");
							
							// Each field arrives URL-encoded, so sequences such as %20 or + become
							// spaces. If the charset is unsupported, the fields not yet decoded
							// keep their encoded form.
							try {
								vocher_title = URLDecoder.decode(vocher_title, "utf-8");
								vocher_amount = URLDecoder.decode(vocher_amount, "utf-8");
								vocher_status = URLDecoder.decode(vocher_status, "utf-8");
								vocher_expire = URLDecoder.decode(vocher_expire, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							String[] single_vocher = new String[20];
							single_vocher[0] = vocher_title;
							single_vocher[1] = vocher_amount;
							single_vocher[2] = vocher_status;
							single_vocher[3] = vocher_expire;
							vocher_info.add(single_vocher);
						}
						list_adapter.setVocherInfo(vocher_info);
						Message msg = handler.obtainMessage();
						msg.what = 0;
						handler.sendMessage(msg);
					}	
					else {
						// For any code other than 200, the decoded Message field is toasted and
						// the views are left unchanged.
						String error_msg = jsonObject.getString("Message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(MyVocherActivity.this, error_msg, Toast.LENGTH_SHORT).show();				
					}		
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}	
			
			// Called when the request fails or returns an error status; only a fixed string
			// resource is shown.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
			}	
		});	
	}
}
