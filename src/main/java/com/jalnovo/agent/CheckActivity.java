/*
 * Runs a daily check-in screen. If the stored mobile or token is missing, it asks for login
 * through AskLoginDialog; otherwise it fetches the user's check-in streak from the server and
 * draws it on a paged calendar. Network replies come back through a Handler. Message 0 carries the
 * streak length and the last check-in date and rebuilds the calendar, while message 1 follows a
 * successful check-in and fetches the list again. Three CalendarCard views serve every page, and
 * the ViewPager position modulo three picks which card slides on a swipe or an arrow tap.
 */
package com.jalnovo.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.agent.adapter.CalendarViewAdapter;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckActivity extends Activity implements View.OnClickListener, CalendarCard.OnCellClickListener {
	enum SildeDirection {
		RIGHT, LEFT, NO_SILDE;
	}
	public static final int REQUEST_CODE_LOGIN = 10;
	public static final int REQUEST_CHECK_ASK_LOGIN = 70;
	private CalendarCard[] mShowViews;
	/**
	 * Starting ViewPager position, which measureDirection compares each new position against.
	 * Since 1200 % 3 is 0, the first page shown maps to views[0].
	 */
	private int mCurrentIndex = 1200;
	private SildeDirection mDirection = SildeDirection.NO_SILDE;
	private CalendarViewAdapter<CalendarCard> adapter;
	private ViewPager mViewPager;
	private TextView monthText;
	private ImageButton preImgBtn;
	private ImageButton nextImgBtn;
	private TextView check_number_count_text;
	private LinearLayout btn_back;
	private Button btn_check;
	/**
	 * These are read once when the activity object is built, and onCreate tests them for null. The
	 * requests below read the values again from HtaApplication.
	 */
	private String current_user_mobile = HtaApplication.getInstance().getUserMobile();
	private String current_user_token = HtaApplication.getInstance().getToken();
	private Handler handler = null;
	private int current_days = 0;
	private String current_end_day = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_layout);
		// Without a login the calendar views are never looked up and handler stays null, so the
		// activity only waits for the dialog's result.
		if(current_user_mobile == null | current_user_token == null){
			Intent intent = new Intent(this, AskLoginDialog.class);
			this.startActivityForResult(intent, REQUEST_CHECK_ASK_LOGIN);
		}else{
			mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
			preImgBtn = (ImageButton) this.findViewById(R.id.btnPreMonth);
			nextImgBtn = (ImageButton) this.findViewById(R.id.btnNextMonth);
			monthText = (TextView) this.findViewById(R.id.tvCurrentMonth);
			
			check_number_count_text = (TextView)this.findViewById(R.id.check_number_count_text);
			btn_back = (LinearLayout)this.findViewById(R.id.btn_check_back);
			btn_check = (Button)this.findViewById(R.id.btn_check_action);
			
			btn_back.setOnClickListener(onclicklistener);
			btn_check.setOnClickListener(onclicklistener);
			preImgBtn.setOnClickListener(this);
			nextImgBtn.setOnClickListener(this);

			this.get_check_list();
				
			// Handler that the network callbacks post to. For what 0 it rebuilds the streak text
			// and the calendar from arg1 (the day count) and obj (the end-date string); for what 1
			// it reloads the list.
			handler = new Handler(){
				@SuppressWarnings("unused")
				public void handleMessage(android.os.Message msg) {
					if(msg.what == 0){
						current_days = msg.arg1;
						check_number_count_text.setText("您已经连续签到"+ current_days+"天");
						current_end_day = (String)msg.obj;
						
						int int_month = 0;
						int int_day = 0;
						// A streak of 0 comes with an empty end date, so the calendar is built
						// around today's month and day instead.
						if(current_days == 0){
							
							int_month = DateUtil.getMonth();
							int_day = DateUtil.getCurrentMonthDay();
						}else{
							// EndDate is expected as three dash-separated parts: year, month and
							// day. Fewer parts throw ArrayIndexOutOfBoundsException, and
							// non-numeric parts throw NumberFormatException.
							String[] data_info = current_end_day.split("-");
							String year = data_info[0];
							String month = data_info[1];
							String day = data_info[2];
							int int_year = Integer.parseInt(year);
							int_month = Integer.parseInt(month);
							int_day = Integer.parseInt(day);
							// When the last check-in falls on today's day and month, the check
							// button is greyed out and made unclickable.
							if(DateUtil.getCurrentMonthDay() == int_day && DateUtil.getMonth() == int_month){
								btn_check.setText("今日已签到");
								btn_check.setClickable(false);
								btn_check.setBackgroundColor(Color.GRAY);
							}
						}
						// All three cards receive the same month, day and streak; the adapter
						// cycles through them as pages change.
						CalendarCard[] views = new CalendarCard[3];
						for (int i = 0; i < 3; i++) {
							views[i] = new CalendarCard(getApplicationContext(), CheckActivity.this,int_month,int_day,current_days);
						}
						adapter = new CalendarViewAdapter<CalendarCard>(views);
						setViewPager();
					}
					if(msg.what == 1){
						get_check_list();
					}
				};
			};
		}
	}
	
	//==========================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Confirm opens LoginActivity and closes this screen at once, so the login result is
			// not handled here. Cancel just closes the screen.
			if(requestCode==REQUEST_CHECK_ASK_LOGIN&&resultCode==RESULT_OK){
				Intent intent = new Intent(CheckActivity.this,LoginActivity.class);
				CheckActivity.this.startActivityForResult(intent, REQUEST_CODE_LOGIN);
				CheckActivity.this.finish();
			}
			if(requestCode==REQUEST_CHECK_ASK_LOGIN&&resultCode==RESULT_CANCELED){
				CheckActivity.this.finish();
			}
	}
	//==========================================================================================
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_check_back:
					 CheckActivity.this.finish();
					break;
				case R.id.btn_check_action:
					check_today();
					break;
			}
		}
	};
	//==============================================================================================================
	private void check_today(){
		// 声明网络连接对象
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		// Posts the stored mobile and token to set_check. A reply with Code 200 sends message 1,
		// so get_check_list refreshes the streak and the button state.
		String url = HtaApplication.getCurrentUrl();
		String uriPost = "https://" + url + "/sales_server/set_check";
		RequestParams params = new RequestParams();
		params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
		params.put("user_token", HtaApplication.getInstance().getToken());

		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
			// 请求成功
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					if (Code == 200) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
						
					} else {
						// On any other code, the server's "message" is URL-decoded as UTF-8 and
						// shown. If decoding throws UnsupportedEncodingException, the raw text is
						// shown.
						String error_msg = jsonObject.getString("message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(CheckActivity.this,error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A reply that is not JSON, or that lacks Code, only prints a stack trace and
					// the user sees nothing.
					e.printStackTrace();
				}

			}

			// 请求失败
			@SuppressLint("ShowToast")
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(CheckActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
			}
		});
	}
	//==============================================================================================================
	private void get_check_list(){
		// 声明网络连接对象
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		// Fetches the streak. When Data ends with "0", the defaults stay, so message 0 carries 0
		// days and an empty end date. Otherwise Data is parsed as a JSON object for EndDate and
		// Days.
		String url = HtaApplication.getCurrentUrl();
		String uriPost = "https://" + url + "/sales_server/get_check_list";
		RequestParams params = new RequestParams();
		params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
		params.put("user_token", HtaApplication.getInstance().getToken());

		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
			// 请求成功
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					// optString gives an empty string when Data is absent. An empty string does
					// not end with "0", so parsing it throws into the JSONException branch.
					String Data = jsonObject.optString("Data");
					if (Code == 200) {
						int days = 0;
						String end_date = "";
						if(Data.endsWith("0")){
							
						}else{
							JSONObject jsonObjectData = new JSONObject(Data);
							String start_date = jsonObjectData.getString("StartDate");
							end_date = jsonObjectData.getString("EndDate");
							days = jsonObjectData.getInt("Days");
						}
						
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.arg1 = days;
						msg.obj = end_date;
						handler.sendMessage(msg);

					} else {
						String error_msg = jsonObject.getString("message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(CheckActivity.this,error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// 请求失败
			@SuppressLint("ShowToast")
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(CheckActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * 初始化ViewPager
	 */
	private void setViewPager() {
		// The adapter must already exist here, which is why this is only called from the handler
		// after the cards are built.
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(mCurrentIndex);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Direction has to be measured before the update, because updateCalendarView reads
				// mDirection and then resets it.
				measureDirection(position);
				updateCalendarView(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPreMonth:
			// Moving the page by one fires onPageSelected, so the arrows go through the same slide
			// handling as a swipe.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			break;
		case R.id.btnNextMonth:
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			break;
		}
	}

	private void measureDirection(int arg0) {

		// A position equal to the current one leaves mDirection as NO_SILDE, so updateCalendarView
		// slides nothing.
		if (arg0 > mCurrentIndex) {
			mDirection = SildeDirection.RIGHT;

		} else if (arg0 < mCurrentIndex) {
			mDirection = SildeDirection.LEFT;
		}
		mCurrentIndex = arg0;
	}

	// 更新日历视图
	private void updateCalendarView(int arg0) {
		mShowViews = adapter.getAllItems();
		if (mDirection == SildeDirection.RIGHT) {
			// For example, swiping from 1200 to 1201 sets RIGHT, and 1201 % 3 is 1, so
			// views[1].rightSlide() runs. Going back to 1200 sets LEFT and calls
			// views[0].leftSlide().
			mShowViews[arg0 % mShowViews.length].rightSlide();
		} else if (mDirection == SildeDirection.LEFT) {
			mShowViews[arg0 % mShowViews.length].leftSlide();
		}
		mDirection = SildeDirection.NO_SILDE;
	}

	@Override
	public void clickDate(CustomDate date) {

	}

	@Override
	public void changeDate(CustomDate date) {

		// Only the month number plus the month suffix is shown when a card reports a change of
		// date.
		monthText.setText(date.month + "月");
	}
}
