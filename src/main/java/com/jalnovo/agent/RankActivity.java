/*
 * Shows a sales ranking. onCreate binds the views and, if the device reports a network connection,
 * starts one POST for rank data; it also installs a Handler that renders the result. The HTTP
 * callback stores the user's own rank and the total user count in fields, fills rank_info with one
 * array per ranked user, passes it to the adapter and posts message 0. The handler then attaches
 * the adapter and writes two summary lines computed from those fields. Parse errors, server errors
 * and request failures each end in a toast.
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

import com.jalnovo.agent.adapter.RankListAdapter;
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

public class RankActivity extends Activity{
	private ListView listview;
	private LinearLayout btn_back;
	private RankListAdapter list_adapter;
	private TextView rank_text;
	private TextView self_rank_text;
	private Handler handler = null;
	/**
	 * One entry per ranked user. Slots 0 to 2 of each 12-slot array hold the nickname, bonus total
	 * and rank.
	 */
	private List<String[]> rank_info = new ArrayList<String[]>();
	private String self_name = "";
	private String self_bonus_total = "";
	/**
	 * Kept as the string from the reply and parsed to an int when rendering; a value of 0 means
	 * the user has no sales record.
	 */
	private String self_rank = "";
	private int total_user = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_list);
		listview = (ListView)findViewById(R.id.rank_list);
		rank_text = (TextView)findViewById(R.id.rank_text);
		self_rank_text = (TextView)findViewById(R.id.self_rank_text);
		btn_back = (LinearLayout)findViewById(R.id.btn_back_rank_list);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();			
			}
		});
		list_adapter = new RankListAdapter(this);
		get_rank_list();
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					listview.setAdapter(list_adapter);
					// With rank 0, the whole user count is reported as ahead of the user; e.g.
					// TotalUser 50 gives 50.
					if (Integer.parseInt(self_rank) == 0) {
						self_rank_text.setText("您还没有销售记录");
						rank_text.setText("有" + total_user +"人超过了您， 继续努力！");
					}
					else {
						self_rank_text.setText("您现在排名是第" + self_rank + "名");
						// Users behind equals the total minus the user's own rank; e.g. TotalUser
						// 50 and SelfRank 12 gives 38.
						rank_text.setText("您已经超过了" + (total_user - Integer.parseInt(self_rank))
							+ "人， 继续努力！");
					}
				}
			}	
		};
	}
	private void get_rank_list() {
		// Without a connection, only a toast is shown and no request is sent, so the handler never
		// receives message 0.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		} else {	
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			String uriPost = "https://" + HtaApplication.getCurrentUrl()
					+ "/sales_server/get_rank_info";
			RequestParams params = new RequestParams();
			params.put("user_mobile",  HtaApplication.getInstance().getUserMobile());
			params.put("user_token",  HtaApplication.getInstance().getToken());
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);
						int Code = jsonObject.getInt("Code");
						// Data must be present even in error replies, because reading it throws
						// before Code is checked.
						String Data = jsonObject.getString("Data");		
						if (Code == 200) {
							JSONObject jsonObjectData = new JSONObject(Data);
							self_name = jsonObjectData.getString("SelfName");
							self_bonus_total = jsonObjectData.getString("SelfBonusTotal");
							self_rank = jsonObjectData.getString("SelfRank");
							total_user = jsonObjectData.getInt("TotalUser");
							String all_rank_list = jsonObjectData.getString("AllRankList");
							JSONArray  jarray_rank_list = new JSONArray(all_rank_list);
							int rank_number = jarray_rank_list.length();
							// The count is set before the loop, and rows are appended to rank_info
							// rather than replacing its contents.
							list_adapter.setCount(rank_number);
							for(int i = 0;i < rank_number; i++) {
								JSONObject tempobj = jarray_rank_list.getJSONObject(i); 
								String rank_user_nick = tempobj.getString("UserNick");
								String rank_bonus_total = tempobj.getString("BonusTotal");
								String rank_rank_number = tempobj.getString("Rank");
								// Fields are URL-decoded as UTF-8. If the charset is unsupported,
								// the fields not yet decoded keep their encoded form.
								try {
									rank_user_nick = URLDecoder.decode(rank_user_nick, "utf-8");
									rank_bonus_total = URLDecoder.decode(rank_bonus_total, "utf-8");
									rank_rank_number = URLDecoder.decode(rank_rank_number, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								String[] single_rank = new  String[12];
								single_rank[0] = rank_user_nick;
								single_rank[1] = rank_bonus_total;
								single_rank[2] = rank_rank_number;
								rank_info.add(single_rank);
							}
							list_adapter.setRankInfo(rank_info);
							// All view updates, including attaching the adapter, happen in the
							// handler once the fields above are set.
							Message msg = handler.obtainMessage();
							msg.what = 0;
							handler.sendMessage(msg);	
						}
						else {
							// Non-200 codes show the server's decoded Message instead of updating
							// the ranking.
							String error_msg = jsonObject.getString("Message");
							try {
								error_msg = URLDecoder.decode(error_msg, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Toast.makeText(RankActivity.this, error_msg, Toast.LENGTH_SHORT).show(); 			
						}	
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(RankActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}	
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				    Toast.makeText(RankActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				}	
			});	
		}
	}
}
