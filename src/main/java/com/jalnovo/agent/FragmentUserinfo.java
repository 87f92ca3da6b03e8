/*
 * Shows the signed-in agent's profile screen, with the nickname, a registration status label and
 * an avatar, all read from the HtaApplication singleton, plus a menu whose entries open other
 * activities. The status code decides both the label text and access: the order, payment, bonus,
 * rank and share-code entries open a blocking dialog unless the code is 3. When the code is 1 or
 * 2, check_regist_status posts the mobile and token to the server, stores the returned Status in
 * the application and sends message 0 to the handler so the label is redrawn. Results from the
 * edit, inner-registration and about-us screens refresh the nickname, photo or status, or reset
 * the avatar after logoff.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class FragmentUserinfo extends Fragment {
	private CircleImageView photo_image = null;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so
     * each must stay distinct from the others.
     */
    public final static int REQUEST_CODE_LOGIN = 10;
    public final static int REQUEST_EDIT_INFO = 15;
    public final static int REQUEST_INNER_REG = 16;
    public final static int REQUEST_ABOUT_US = 30;
    public final static int RESULT_OK = Activity.RESULT_OK;
    private TextView user_status = null;
    private TextView user_nickname = null;
    /**
     * Registration status last read from HtaApplication or the server; 1, 2 and 3 select a label
     * and only 3 unlocks the gated menu entries, while the default 0 matches no case and leaves
     * the label as it is.
     */
    private int current_status_code;
    /**
     * Created in onActivityCreated; the server callback in check_regist_status sends through it,
     * so it must exist before that check runs.
     */
    private Handler handler = null;
    private String current_user_nickname = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, including the status code and handler, across
        // configuration changes, while onCreateView still runs again and rebinds the views.
        setRetainInstance(true);
    }
    
    private LinearLayout ll_submit_order;
    private LinearLayout ll_my_payment;
    private LinearLayout ll_bonus;
    private LinearLayout ll_sharecode;
    private LinearLayout ll_rank;
    private LinearLayout ll_contact_us;
    private ImageView submit_order;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no container applies layout params from the root of
		// fragment_userinfo.
		View view = inflater.inflate(R.layout.fragment_userinfo, null);
            photo_image = (CircleImageView)view.findViewById(R.id.photo);                      
            
            ll_submit_order = (LinearLayout)view.findViewById(R.id.linearlayout_submit_order);
            ll_my_payment = (LinearLayout)view.findViewById(R.id.linearlayout_my_payment);
            ll_bonus = (LinearLayout)view.findViewById(R.id.linearlayout_bonus);
            ll_rank = (LinearLayout)view.findViewById(R.id.linearlayout_user_rank);
            ll_sharecode = (LinearLayout)view.findViewById(R.id.linearlayout_user_sharecode);
            ll_contact_us = (LinearLayout)view.findViewById(R.id.linearlayout_about_us);
            
            user_nickname = (TextView)view.findViewById(R.id.text_user_nickname);    
            user_status = (TextView)view.findViewById(R.id.text_user_reg_status);
        // Default avatar that stays until onResume or onActivityCreated finds a stored local photo
        // path.
        BitmapDrawable transition = (BitmapDrawable) getResources().getDrawable(R.drawable.photo_default);  
            photo_image.setImageDrawable(transition);
            // One shared listener serves every clickable view and dispatches on the view id.
            photo_image.setOnClickListener(onclicklistener);   
            
            ll_submit_order.setOnClickListener(onclicklistener);
            ll_my_payment.setOnClickListener(onclicklistener);
            ll_bonus.setOnClickListener(onclicklistener);
            ll_rank.setOnClickListener(onclicklistener);
            ll_sharecode.setOnClickListener(onclicklistener);
            ll_contact_us.setOnClickListener(onclicklistener);
            user_status.setOnClickListener(onclicklistener);
		return view;
	}
	
	@Override
	public void onStart() {		
		super.onStart();			
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Re-queries the server each time the fragment is shown again while unverified or pending
		// (1 or 2), since the status may have changed; verified users (3) are not rechecked.
		if(hidden == false && (current_status_code == 2 || current_status_code == 1)) check_regist_status();
	}

	@Override
    public void onResume() {		
        super.onResume();
        // user_nickname is null until onCreateView has run, so this guard skips the refresh before
        // the view exists.
        if(user_nickname!=null) {   
        	//Read user regist status
        	current_status_code = HtaApplication.getInstance().getUserRegStatus();   
        	current_user_nickname = HtaApplication.getInstance().getUserNick();
        	user_nickname.setText(current_user_nickname);
            
            // The check is asynchronous, so the switch below first shows the cached status and the
            // handler overwrites the label once the server answers.
            if(current_status_code == 2 || current_status_code == 1) check_regist_status();
            switch(current_status_code){
	        	case 1:
	        		user_status.setText("经纪人认证失败");
	        		break;
	        	case 2:
	        		user_status.setText("待认证经纪人");
	        		break;
	        	case 3:
	        		user_status.setText("认证经纪人");
	        		break;
	        }
            
            BitmapFactory.Options options = new BitmapFactory.Options();  
            // A sample size of 2 decodes at half width and height; a 2000x1500 photo becomes
            // 1000x750, which extractThumbnail then center-crops and scales to 500x500.
            options.inSampleSize = 2;  
            String current_photo_url = HtaApplication.getInstance().getUserLocalPhoto();
            // A null or empty path means no local photo, so the default drawable set in
            // onCreateView stays.
            if(! (current_photo_url == null || current_photo_url.length()==0) ){
                Bitmap photo_bitmap = BitmapFactory.decodeFile(HtaApplication.getInstance().getUserLocalPhoto(),options);
                Bitmap photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(photo_bitmap, 500, 500);
            	photo_image.setImageBitmap(photo_bitmap_thumb);
            }
        }
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Read user regist status
    	current_status_code = HtaApplication.getInstance().getUserRegStatus();
    	current_user_nickname = HtaApplication.getInstance().getUserNick();
    	user_nickname.setText(current_user_nickname);
    	switch(current_status_code){
        	case 1:
        		user_status.setText("未认证经纪人");
        		break;
        	case 2:
        		user_status.setText("待认证经纪人");
        		break;
        	case 3:
        		user_status.setText("认证经纪人");
        		break;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();  
        // A sample size of 10 decodes a 2000x1500 photo as 200x150, which the 500x500 thumbnail
        // step then scales up.
        options.inSampleSize = 10;
        String current_photo_url = HtaApplication.getInstance().getUserLocalPhoto();
        if(! (current_photo_url == null || current_photo_url.length()==0) ){
        	Bitmap photo_bitmap = BitmapFactory.decodeFile(HtaApplication.getInstance().getUserLocalPhoto(),options);
            Bitmap photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(photo_bitmap, 500, 500);
        	photo_image.setImageBitmap(photo_bitmap_thumb); 
        }    
        
        // Created here on the main thread, so it binds to the main looper and handleMessage runs
        // on the UI thread, where touching user_status is allowed.
        handler = new Handler(){
        	@Override
            public void handleMessage(Message msg) {
        		// Only message 0 is ever sent; it reads current_status_code, which the server
        		// callback has already updated.
        		if(msg.what==0){
        			switch(current_status_code){
        	        	case 1:
        	        		user_status.setText("未认证经纪人");
        	        		break;
        	        	case 2:
        	        		user_status.setText("待认证经纪人");
        	        		break;
        	        	case 3:
        	        		user_status.setText("认证经纪人");
        	        		break;
        	        }
            	}
        	}
         };     
	}

	public View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_user_reg_status:
				// Tapping the label opens InnerRegist only for status 1; for 2 and 3 the tap does
				// nothing.
				switch(current_status_code){
	        	case 1:
	        		Intent intent_inner_reg = new Intent(getActivity(),InnerRegist.class);
	                startActivityForResult(intent_inner_reg,REQUEST_INNER_REG);
	        		break;
	        	case 2:
	        		break;
	        	case 3:
	        		break;
				}
				break;
			case R.id.photo:
                Intent intent = new Intent(getActivity(), EditUserInfo.class);
                startActivityForResult(intent,REQUEST_EDIT_INFO);	
				break;
			case R.id.linearlayout_submit_order:
				// Any code other than 3, including the default 0, shows a dialog whose callback is
				// empty, so the user can only dismiss it.
				if(current_status_code!=3){
					MySingleButtonDialog dlg = new MySingleButtonDialog(getActivity(), "您审核未通过\n请通过审核后再试", new MySingleButtonDialog.OnCustomDialogListener(){
	                    @Override
	                    public void back(String name) {

	                    }
					});
					dlg.show();
				}else{
					Intent intent_submit_order = new Intent(getActivity(),SubmitOrderActivity.class);
		            FragmentUserinfo.this.startActivity(intent_submit_order);
				}
	            break;
            case R.id.linearlayout_my_payment:
            	if(current_status_code!=3){
					MySingleButtonDialog dlg = new MySingleButtonDialog(getActivity(), "您审核未通过\n请通过审核后再试", new MySingleButtonDialog.OnCustomDialogListener(){
	                    @Override
	                    public void back(String name) {

	                    }
					});
					dlg.show();
				}else{
					Intent intent_payment = new Intent(getActivity(),MyPaymentActivity.class);
		        	FragmentUserinfo.this.startActivity(intent_payment);
				}
            	break;
            case R.id.linearlayout_bonus:
            	if(current_status_code!=3){
					MySingleButtonDialog dlg = new MySingleButtonDialog(getActivity(), "您审核未通过\n请通过审核后再试", new MySingleButtonDialog.OnCustomDialogListener(){
	                    @Override
	                    public void back(String name) {

	                    }
					});
					dlg.show();
				}else{
					Intent intent_vocher = new Intent(getActivity(),MyVocherActivity.class);
		        	FragmentUserinfo.this.startActivity(intent_vocher);
				}
            	break;
            case R.id.linearlayout_user_rank:
            	if(current_status_code!=3){
					MySingleButtonDialog dlg = new MySingleButtonDialog(getActivity(), "您审核未通过\n请通过审核后再试", new MySingleButtonDialog.OnCustomDialogListener(){
	                    @Override
	                    public void back(String name) {

	                    }
					});
					dlg.show();
				}else{
					Intent intent_rank = new Intent(getActivity(),RankActivity.class);
		        	FragmentUserinfo.this.startActivity(intent_rank);
				}
            	break;
            case R.id.linearlayout_user_sharecode:
            	if(current_status_code!=3){
					MySingleButtonDialog dlg = new MySingleButtonDialog(getActivity(), "您审核未通过\n请通过审核后再试", new MySingleButtonDialog.OnCustomDialogListener(){
	                    @Override
	                    public void back(String name) {

	                    }
					});
					dlg.show();
				}else{					
					Intent intent_sharecode = new Intent(getActivity(),MySharecodeActivity.class);
		        	FragmentUserinfo.this.startActivity(intent_sharecode);
				}
            	
            	break;
            // The about-us entry is not gated; its RESULT_OK return is treated as a logoff in
            // onActivityResult.
            case R.id.linearlayout_about_us:
            	Intent intent_about_us = new Intent(getActivity(), AboutUsActivity.class);
            	startActivityForResult(intent_about_us, REQUEST_ABOUT_US);
            	break;
			}
		}
	};
	
	

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is handled separately and only RESULT_OK acts; a cancelled return
        // leaves the view unchanged.
        if(requestCode == REQUEST_EDIT_INFO){
        	if (resultCode == RESULT_OK){
        		current_user_nickname = HtaApplication.getInstance().getUserNick();
        		user_nickname.setText(current_user_nickname);
        		if(HtaApplication.getInstance().getUserLocalPhoto().length()!=0){
	                BitmapFactory.Options options = new BitmapFactory.Options();  
	                options.inSampleSize = 10;
	                Bitmap photo_bitmap = BitmapFactory.decodeFile(HtaApplication.getInstance().getUserLocalPhoto(),options);
	                // This path decodes at one tenth size and crops to 100x100, whereas onResume
	                // and onActivityCreated produce 500x500 thumbnails.
	                Bitmap photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(photo_bitmap, 100, 100);
	                photo_image.setImageBitmap(photo_bitmap_thumb); }
        	}
        }
        if(requestCode == REQUEST_INNER_REG){
        	if(resultCode == RESULT_OK){
        		// Re-reads the status InnerRegist stored; onResume, which runs after the result is
        		// delivered, re-reads it too and starts the server check for 1 or 2.
        		current_status_code = HtaApplication.getInstance().getUserRegStatus();  
        		current_user_nickname = HtaApplication.getInstance().getUserNick();
        		user_nickname.setText(current_user_nickname);
        		switch(current_status_code){
    	        	case 1:
    	        		user_status.setText("未认证经纪人");
    	        		break;
    	        	case 2:
    	        		user_status.setText("待认证经纪人");
    	        		break;
    	        	case 3:
    	        		user_status.setText("认证经纪人");
    	        		break;
        		}
        	}
        }
        if(requestCode == REQUEST_ABOUT_US){
        	if(resultCode == RESULT_OK){    			  			    		
        			// The cast requires the host activity to be MainActivity.
        			MainActivity parentActivity = (MainActivity)getActivity();
        			parentActivity.set_logoff();
        			BitmapDrawable transition = (BitmapDrawable) getResources().getDrawable(R.drawable.photo_default);  
                    photo_image.setImageDrawable(transition);
        	}
        }
        
    }
    
    private void logout(){
    	// Clears the token only when both the mobile number and the token are present, then resets
    	// the host and the avatar as the about-us logoff does.
    	if(!(HtaApplication.getInstance().getUserMobile()==null) &&  !(HtaApplication.getInstance().getToken()==null)){
    		HtaApplication.getInstance().setToken(null);
    		
    		MainActivity parentActivity = (MainActivity)getActivity();
			parentActivity.set_logoff();
			BitmapDrawable transition = (BitmapDrawable) getResources().getDrawable(R.drawable.photo_default);  
            photo_image.setImageDrawable(transition);
    	}
    }
	
    private void check_regist_status() {
    		// Without a network this shows a toast and returns, leaving the cached status and
    		// label unchanged.
    		if (!CommonUtils.isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
                return;
            }
    		AsyncHttpClient async_client = new AsyncHttpClient();
    		String ip_str = HtaApplication.getCurrentUrl();
        	// The endpoint host comes from HtaApplication.getCurrentUrl and the request always
        	// uses HTTPS.
        	String uriPost = "https://"+ip_str+"/sales_server/check_regist_status";
        	RequestParams params = new RequestParams();
        	params.put("user_mobile",HtaApplication.getInstance().getUserMobile());
        	params.put("user_token", HtaApplication.getInstance().getToken());
        	async_client.post(uriPost, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                	// Decodes the body with the platform default charset.
                	String json = new String(responseBody);
    				try {
    					JSONObject jsonObject = new JSONObject(json);  
    				    int Code = jsonObject.getInt("Code");
    				    // Data is read as a string and parsed again, so it can arrive either as a
    				    // nested object or as JSON text, for example
    				    // {"Code":200,"Data":{"Status":3}}.
    				    String Data = jsonObject.getString("Data");
    				    if (Code == 200) {
    				    	JSONObject jsonObjectData = new JSONObject(Data);  
    				    	// The new status is kept in the field and persisted in the
    				    	// application, so later onResume and onActivityResult reads see it,
    				    	// and then message 0 redraws the label.
    				    	current_status_code = jsonObjectData.getInt("Status");
    				    	HtaApplication.getInstance().setUserRegStatus(current_status_code);
    				    	Message msg = handler.obtainMessage();
    				        msg.what=0;
    				        handler.sendMessage(msg);
    				    }else{
    				    	// For a non-200 code the server's Message is URL-decoded as UTF-8
    				    	// before being toasted; if decoding throws, the raw text is shown.
    				    	String error_msg = jsonObject.getString("Message");
    		            	//错误原因统一用反编码
    		            	try {
    							error_msg = URLDecoder.decode(error_msg,"utf-8");
    						} catch (UnsupportedEncodingException e) {
    							e.printStackTrace();
    						}
    				    	// Toasts only while the fragment is attached, since the response can
    				    	// arrive after it leaves its activity.
    				    	if (getActivity() != null) {
    				    		Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
    				    	}
    				    }
    				} catch (JSONException e) {
    					// Malformed JSON or a missing key is only printed, and the status stays as
    					// it was.
    					e.printStackTrace();
    				}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                	// A transport or HTTP failure shows a long toast if the fragment is still
                	// attached, and the status is left unchanged.
                	if (getActivity() != null) {
                		Toast.makeText(getActivity(), R.string.interface_has_no_respond,Toast.LENGTH_LONG).show();
                	}
                }
            });
    	
    }
}
