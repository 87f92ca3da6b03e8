/*
 * Shows the logged-in user's commission rows and running total. onCreate starts an asynchronous
 * POST for the bonus detail. On success, the callback fills payment_info and the adapter, then
 * sends handler a what=0 message carrying the total. The handler attaches the adapter and updates
 * the total text. The request starts before handler is assigned; this works because the response
 * callback runs after onCreate has returned.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.agent.adapter.MyPaymentAdapter;
import com.jalnovo.applib.utils.CommonUtils;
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

public class MyPaymentActivity extends Activity
{
	private MyPaymentAdapter list_adapter;
	
	private ListView listView;
	private Handler handler = null;
	private TextView total_text;
	
	/**
	 * One row per order, held in a String[]: index 0 order id, 1 date, 2 amount, 3 status.
	 */
	private List<String[]> payment_info = new ArrayList<String[]>();
	private LinearLayout btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_payment);
		
		listView = (ListView) findViewById(R.id.list_payment);
		list_adapter = new MyPaymentAdapter(this);
		total_text = (TextView) findViewById(R.id.self_bonus_tatal_text);
		// Shows 0 until the server responds.
		total_text.setText("您目前的佣金累计为 " +0+ " 元");
		
		btn_back = (LinearLayout) findViewById(R.id.btn_back_payment);
		btn_back.setOnClickListener(onclicklistener);
		
		// The request goes out before handler is set; see the overview.
		get_payment_data();
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// what 0 is the only message kind. arg1 carries the total, so SelfTotal 350
				// arrives as arg1 350 and is written into the total line.
				if (msg.what==0)
				{
					// The adapter is attached only now, after its count and rows are set.
					listView.setAdapter(list_adapter);
					total_text.setText("您目前的佣金累计为 " +msg.arg1+ "元");
				}
			}
		};
		
	}
	//点击处理
	public View.OnClickListener onclicklistener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.btn_back_payment:
				finish();
				break;
			default:
				break;
			}

		}

	};
	//从服务器获取佣金明细
	private void get_payment_data()
	{
		// With no network, no request is made, so the list stays empty and the total stays at 0.
		if (!CommonUtils.isNetWorkConnected(this))
		{
			Toast.makeText(this,R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			String uriPost = "https://"+HtaApplication.getCurrentUrl()+"/sales_server/get_self_bonus_detail";

			RequestParams params = new RequestParams();
			params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
			params.put("user_token", HtaApplication.getInstance().getToken());
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler()
			{

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error)
				{
					Toast.makeText(MyPaymentActivity.this.getApplicationContext(),R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody)
				{
					String json = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(json);
						int Code = jsonObject.getInt("Code");
						String Data = jsonObject.getString("Data");
						if (Code==200)
						{
							JSONObject jsonObjectData = new JSONObject(Data);
							// SelfTotal must be an integer because it travels in Message.arg1.
							int json_bonus_total = jsonObjectData.getInt("SelfTotal");
							jsonObjectData.getInt("BonusListNumber");
							String json_bonus_list = jsonObjectData.getString("BonusList");
							// BonusList is a string that holds a JSON array and is parsed
							// separately. The row count comes from the array's length: three
							// entries give setCount(3).
							JSONArray jarray = new JSONArray( json_bonus_list );
							int lenth = jarray.length();
							list_adapter.setCount(lenth);
							for(int i=0; i<lenth; i++)
							{
								JSONObject tempobj = jarray.getJSONObject(i);
								String order_id = tempobj.getString("OrderID");
								String order_date = tempobj.getString("OrderDate");
								String order_amount = tempobj.getString("OrderAmount");
								String order_state = tempobj.getString("OrderStatus");
								
								// Only the id and the date are URL-decoded; amount and status are
								// stored as they arrive.
								try
								{
									order_id = URLDecoder.decode( order_id, "utf-8");
									order_date = URLDecoder.decode( order_date, "utf-8");
								}
								catch (UnsupportedEncodingException e1)
								{
									e1.printStackTrace();
								}
								
								// Only indexes 0 to 3 are filled; the rest stay null.
								String[] single_payment = new String[20];
								single_payment[0] = order_id;
								single_payment[1] = order_date;
								single_payment[2] = order_amount;
								single_payment[3] = order_state;
								payment_info.add(single_payment);
							}
							list_adapter.setPaymentInfo(payment_info);
							// The total reaches the views through handler rather than being set
							// here.
							Message msg = handler.obtainMessage();
							msg.what = 0;
							msg.arg1 = json_bonus_total;
							handler.sendMessage(msg);
						}
						else
						{
							String error_msg = jsonObject.getString("Message");
							
							try
							{
								error_msg = URLDecoder.decode( error_msg, "utf-8");
							}
							catch (UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							}
							Toast.makeText(MyPaymentActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e)
					{
						// Any JSON failure, including a missing field, logs the error and shows
						// the no-response toast.
						e.printStackTrace();
						Toast.makeText(MyPaymentActivity.this.getApplicationContext(),R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
					
				}
				
			});

		}
	}
}
