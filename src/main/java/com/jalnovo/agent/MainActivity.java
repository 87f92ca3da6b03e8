/*
 * Shows the app's three-tab home screen. The car, announce and user-info fragments share one
 * content container, and a RadioGroup switches between them by hiding and showing fragments rather
 * than replacing them. Each fragment is looked up by its tag first, so an instance the framework
 * restored is reused instead of being added twice. Login state is read from the application
 * singleton's mobile and token; the two gated tabs start an ask-login dialog or the login screen
 * when either is null, and onActivityResult picks the tab that follows. On creation the installed
 * version is also posted to the server when the stored version is missing or older.
 */
package com.jalnovo.agent;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
{

	private LinearLayout image_check;
	private LinearLayout image_call;
	
	private RadioGroup radio_group;
	private RadioButton btn_tabcar;
	private RadioButton btn_tabinfo;
	private RadioButton btn_tabuserinfo;

	private RelativeLayout content;
	
	/**
	 * Request code for every launch of LoginActivity, from the user-info tab and from the
	 * ask-login path; onActivityResult uses it to tell a finished login from a cancelled one.
	 */
	public final static int REQUEST_CODE_LOGIN = 10;
	/**
	 * Tags let findFragmentByTag recover fragments the framework re-created, so onCreate does not
	 * add a second copy of each.
	 */
	private final static String TAG_CAR_FRAGMENT = "car_fragment";
	private final static String TAG_ANNOUNCE_FRAGMENT = "announce_fragment";
	private final static String TAG_USERINFO_FRAGMENT = "user_info_fragment";
	
    /**
     * Request code for AskLoginDialog; an OK result from it leads straight on to LoginActivity.
     */
    public final static int REQUEST_ANNOUNCE_ASK_LOGIN = 60;
	
	private FragmentManager fragment_manager;
	/**
	 * Shared by onCreate and the tab listener; the listener replaces it on every change because a
	 * transaction can be committed only once.
	 */
	private FragmentTransaction fragment_transaction;
	
	private FragmentCar fragment_car;
	private FragmentAnnounce fragment_announce;
	private FragmentUserinfo fragment_user_info;
	
	/**
	 * Social-sharing controller; onActivityResult passes SSO authorization results to its handler.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		radio_group = (RadioGroup)findViewById(R.id.radio_group);
		btn_tabcar = (RadioButton)findViewById(R.id.tabcar);
		btn_tabinfo = (RadioButton)findViewById(R.id.tabinfo);
		btn_tabuserinfo = (RadioButton)findViewById(R.id.tabuserinfo);
		
		image_check = (LinearLayout)findViewById(R.id.header_check);
		image_call = (LinearLayout)findViewById(R.id.header_phone);
		image_check.setOnClickListener(onclicklistener);
		image_call.setOnClickListener(onclicklistener);
		
		fragment_manager = getSupportFragmentManager();
		// One transaction collects every add and the first hide/show; it is committed only in the
		// user-info branch below, so when all three fragments were restored nothing is added and
		// their restored visibility stays.
		fragment_transaction = fragment_manager.beginTransaction();
		fragment_car = (FragmentCar) fragment_manager.findFragmentByTag(TAG_CAR_FRAGMENT);
		


		
    	// The version name is parsed as a float for a numeric comparison, so a name like 1.2
    	// becomes 1.2f.
    	String curVersion = "";
    	PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            curVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        Float current_version = Float.parseFloat(curVersion);
        // May be null when no version was ever stored; the condition below tests for null first,
        // so the null value is never unboxed in the comparison.
        Float local_version   = HtaApplication.getInstance().getCurrentVersion();
        
        //把用户的版本号传到服务器
		if (  HtaApplication.getInstance().getCurrentVersion()==null || local_version < current_version)
		{
			// The upload runs only for a logged-in user, because the request carries the mobile
			// and token. Example: stored 1.1 and installed 1.2 gives 1.1 < 1.2, so 1.2 is posted.
			if ((null!=HtaApplication.getInstance().getUserMobile()) && (null!=HtaApplication.getInstance().getToken()))
			{
				update_current_version(current_version);
			}
		}
        

		
		
		//home page of car
		if(fragment_car==null)
		{
			// Created only when no restored fragment carries this tag.
			fragment_car = new FragmentCar();
			fragment_transaction.add(R.id.content, fragment_car, TAG_CAR_FRAGMENT);
		}
		
		

		//announce init
		fragment_announce = (FragmentAnnounce) fragment_manager.findFragmentByTag(TAG_ANNOUNCE_FRAGMENT);
		if(fragment_announce==null)
		{
			fragment_announce = new FragmentAnnounce();
			fragment_transaction.add(R.id.content, fragment_announce, TAG_ANNOUNCE_FRAGMENT);
		}
		
		//set default tab
		fragment_user_info = (FragmentUserinfo) fragment_manager.findFragmentByTag(TAG_USERINFO_FRAGMENT);
		// A null user-info fragment means a fresh start. This branch adds it and sets the default
		// view: car shown, the other two hidden, car tab checked. It then commits the whole
		// transaction, including the adds made above.
		if (fragment_user_info==null)
		{
			fragment_user_info = new FragmentUserinfo();
			fragment_transaction.add(R.id.content, fragment_user_info, TAG_USERINFO_FRAGMENT);
			fragment_transaction.hide(fragment_announce);
			fragment_transaction.hide(fragment_user_info);
			fragment_transaction.show(fragment_car);
			fragment_transaction.commit();
			// This tab is checked before the listener is attached on the next line, so the default
			// selection does not run the tab-switching code.
			btn_tabcar.setChecked(true);
		}
		
		radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				
				int radioButtonId = group.getCheckedRadioButtonId();
				fragment_manager = getSupportFragmentManager();
				// Fresh transaction, since the earlier one is already committed.
				fragment_transaction = fragment_manager.beginTransaction();
				// Login state is read again on each change, so a login or logout elsewhere takes
				// effect on the next tab switch.
				String current_user_mobile = HtaApplication.getInstance().getUserMobile();
				String current_user_token  = HtaApplication.getInstance().getToken();
				switch (radioButtonId)
				{
				case R.id.tabcar:
					btn_tabcar.setChecked(true);
					fragment_transaction.hide(fragment_announce);
					fragment_transaction.hide(fragment_user_info);
					fragment_transaction.show(fragment_car);
					fragment_transaction.commit();
					break;
				case R.id.tabinfo:
					if (null!= current_user_mobile && null!=current_user_token)
					{
						btn_tabinfo.setChecked(true);
						// The isAdded check attaches the instance on demand; adding a fragment
						// that is already added would throw.
						if (!fragment_announce.isAdded())
						{
							fragment_transaction.add(R.id.content, fragment_announce, TAG_ANNOUNCE_FRAGMENT);
						}
						fragment_transaction.show(fragment_announce);
						fragment_transaction.hide(fragment_user_info);
						fragment_transaction.hide(fragment_car);
						fragment_transaction.commit();
					}
					else
					{
						
						// When logged out, this tab stays selected and the other two fragments are
						// hidden, but the announce fragment is not shown. The ask-login dialog is
						// then opened for a result.
						btn_tabinfo.setChecked(true);
						fragment_transaction.hide(fragment_user_info);
						fragment_transaction.hide(fragment_car);
						fragment_transaction.commit();
						Intent intent = new Intent(MainActivity.this, AskLoginDialog.class);
						startActivityForResult(intent, REQUEST_ANNOUNCE_ASK_LOGIN);
						
					}
					break;
					
				case R.id.tabuserinfo:
					if (null!= current_user_mobile && null!=current_user_token)
					{
						
						btn_tabuserinfo.setChecked(true);
						if (!fragment_user_info.isAdded())
						{
							fragment_transaction.add(R.id.content, fragment_user_info, TAG_USERINFO_FRAGMENT);
						}
						fragment_transaction.hide(fragment_announce);
						fragment_transaction.show(fragment_user_info);
						fragment_transaction.hide(fragment_car);
						fragment_transaction.commit();
					}
					else
					{
						// When logged out, this opens login and unchecks the tab. onActivityResult
						// checks it again on success, or falls back to the car tab on cancel.
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						startActivityForResult(intent, REQUEST_CODE_LOGIN);
						btn_tabuserinfo.setChecked(false);
						
					}
					break;
				default:
					break;
				}
				
			}
			
		});
		
	}
	
	
	/**
	 * Acts only when the mobile or the token is null. Each setChecked fires the group listener, so
	 * the car fragment is shown first. Checking the user-info tab next, still logged out, then
	 * starts LoginActivity.
	 */
	void set_logoff()
	{
		String current_user_mobile = HtaApplication.getInstance().getUserMobile();
		String current_user_token  = HtaApplication.getInstance().getToken();
		if (null== current_user_mobile || null==current_user_token)
		{
			btn_tabcar.setChecked(true);
			btn_tabuserinfo.setChecked(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The push SDK's lifecycle calls come in pairs, this one and the one in onPause.
		JPushInterface.onResume(this);
		
		// Clears the user-visible hint on the fragments hidden under the current tab; a fragment
		// that is not listed keeps its hint.
		int current_checked_radio = radio_group.getCheckedRadioButtonId();
		switch (current_checked_radio)
		{
		case R.id.tabcar:
			fragment_announce.setUserVisibleHint(false);
			break;

		case R.id.tabinfo:
			fragment_car.setUserVisibleHint(false);
			break;
			
		case R.id.tabuserinfo:
			fragment_car.setUserVisibleHint(false);
			fragment_announce.setUserVisibleHint(false);
			break;
		default:
			break;
		}
		
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		// On a finished login, checking the user-info tab runs the listener; now that a token
		// exists, it shows that fragment. onResume is then called directly so the fragment runs
		// its resume logic with the new login.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK)
		{
			btn_tabuserinfo.setChecked(true);
			if (fragment_user_info.isAdded())
			{
				fragment_user_info.onResume();
			}
			
		}
		// A cancelled login returns to the car tab.
		if ( (requestCode==REQUEST_CODE_LOGIN) && (resultCode==RESULT_CANCELED) )
		{
			btn_tabcar.setChecked(true);
		}
		
		// The user accepted the ask-login dialog, so LoginActivity starts with REQUEST_CODE_LOGIN
		// and the branches above handle its outcome.
		if (requestCode==REQUEST_ANNOUNCE_ASK_LOGIN && resultCode==RESULT_OK)
		{
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
		/* 使用SSO授权必须添加如下代码 */
    	if (requestCode == 5668 && resultCode == RESULT_OK)
    	{
    		// Passes the result to the SSO handler registered for this request code, if there is
    		// one.
    		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
    		if(ssoHandler != null)
    		{
    			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    		}
    	}   
	}


	
	/**
	 * Only a registration status of exactly 3 opens CheckActivity from the header; any other value
	 * shows a one-button notice instead.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.header_check:
					if (HtaApplication.getInstance().getUserRegStatus()!=3)
					{
						MySingleButtonDialog single_button_dialog = new MySingleButtonDialog(MainActivity.this, "您认证未通过\n请通过认证后再试", new MySingleButtonDialog.OnCustomDialogListener(){
							@Override
							public void back(String result)
							{
								return ;
							}

						});
						single_button_dialog.show();
						break;
					}
					Intent intent = new Intent(MainActivity.this, CheckActivity.class);
					startActivity(intent);
					break;
					
				case R.id.header_phone:
					String number = "4000000000";
					// ACTION_DIAL only fills in the number in the dialer, and the user still
					// places the call, so no call permission is needed.
					Intent intent_call = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + number)); 
					startActivity(intent_call);
					break;
					
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 means the first press
	 * always shows it.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean ret = false;
        // Double back press to exit. Hint at t=10000: a press at t=11500 gives 1500 ≤ 2000 and
        // exits; a press at t=12500 gives 2500 > 2000, so the hint shows again and the timer
        // resets.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else
            {
                finish();
                System.exit(0);
            }
            ret = true;
        } else
        {
            // Keys other than back go to default handling.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	/**
	 * Posts the version along with the mobile and token as form parameters. A Code of 200 shows
	 * nothing; any other code shows the server's Message in a toast.
	 */
	private void update_current_version(Float version)
	{
		if (!CommonUtils.isNetWorkConnected(this))
		{
			Toast.makeText(this,R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			String uriPost = "https://"+HtaApplication.getCurrentUrl()+"/sales_server/handle_android_version";

			RequestParams params = new RequestParams();
			params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
			params.put("user_token", HtaApplication.getInstance().getToken());
			params.put("user_android_version", version);
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler()
			{

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error)
				{
					Toast.makeText(MainActivity.this.getApplicationContext(),R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody)
				{
					// The body is decoded with the platform's default charset.
					String json = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(json);
						int Code = jsonObject.getInt("Code");
						String Data = jsonObject.getString("Data");
						if (Code==200)
						{
							@SuppressWarnings("unused")
							JSONObject jsonObjectData = new JSONObject(Data);
						}
						else
						{
							String error_msg = jsonObject.getString("Message");
							
							try
							{
								// Message arrives URL-encoded and is decoded as UTF-8 before
								// display; if decoding fails, the raw text is shown.
								error_msg = URLDecoder.decode( error_msg, "utf-8");
							}
							catch (UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							}
							
							Toast.makeText(MainActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					
				}
				
			});

		}
	}
}
