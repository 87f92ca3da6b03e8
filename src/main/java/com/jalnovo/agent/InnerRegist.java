/*
 * Registers the signed-in user for the inner programme: an ID number, a camera photo of the ID
 * card, and a payout method, which is either the alipay name and account pair or the bank and bank
 * account pair. capture() picks the target file and opens the system camera. onActivityResult
 * shows a 100x100 thumbnail of that file. The file path is saved with the instance state and
 * restored in onCreate, so the photo can still be found if the activity is recreated while the
 * camera runs. submit_reg() checks the input and posts everything, with the photo, to the server's
 * inner_regist endpoint. On Code 200 it stores the payout flags and a registration status in
 * HtaApplication and finishes with RESULT_OK.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InnerRegist extends Activity{
	
	/**
	 * Passed to startActivityForResult in capture() and matched in onActivityResult, so only
	 * camera results are handled there.
	 */
	public static final int REQUEST_CODE_CAMERA = 18;
	
	private EditText id_number;
	private EditText alipay_name;
	private EditText alipay_account;
	private Spinner bank;
	private EditText bank_account;
	
	private ImageView id_card_image;
	private LinearLayout btn_inner_back;
	private Button btn_inner_done;
	
	/**
	 * Path the camera writes the photo into. It is set by capture(), restored in onCreate, and
	 * read both by onActivityResult and by the existence check in submit_reg().
	 */
	private File camera_file;
	
	/**
	 * Written only in the success callback: 2 when a payout flag is set after a photo was taken,
	 * otherwise 1. It is then copied into HtaApplication.
	 */
	private int current_user_reg_status;
	
	private ProgressDialog submit_dialog;
	
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.btn_inner_reg_back:
				finish();
				break;
			case R.id.image_inner_reg:
				capture();
				break;
			case R.id.btn_inner_reg_done:
				submit_reg();
	            break;
			default:
				break;
			}
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.inner_regist);
		// The camera activity can cause this one to be destroyed and recreated. Reading the path
		// back is what lets the returned photo be found.
		if(savedInstanceState != null && savedInstanceState.getString("camera_file") != null){
			camera_file = new File(savedInstanceState.getString("camera_file"));
		}
		
		id_number = (EditText)findViewById(R.id.inner_id_num);
		alipay_name = (EditText)findViewById(R.id.inner_alipay_name);
		alipay_account = (EditText) findViewById(R.id.inner_alipay_account);
		bank = (Spinner) findViewById(R.id.inner_bank);
		bank_account = (EditText) findViewById(R.id.inner_bank_account);
		id_card_image = (ImageView) findViewById(R.id.image_inner_reg);
		btn_inner_back = (LinearLayout)findViewById(R.id.btn_inner_reg_back);
		btn_inner_done = (Button)findViewById(R.id.btn_inner_reg_done);
		
		id_card_image.setOnClickListener(onclicklistener);
		btn_inner_back.setOnClickListener(onclicklistener);
		btn_inner_done.setOnClickListener(onclicklistener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(camera_file != null){
			outState.putString("camera_file", camera_file.getPath());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BitmapFactory.Options bf = new BitmapFactory.Options();
        // Shrinks each dimension before decoding so a full-size photo is never held in memory. The
        // decoder may round the factor down to a power of two; for example, 4000x3000 with a
        // factor of 8 gives 500x375.
        bf.inSampleSize = 10;//图片被缩放的倍数
        
        // A cancelled capture gives a result other than RESULT_OK, so the previous thumbnail
        // stays.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {//拍摄图片被正确保存之后，获取图片
        	
        	Bitmap id_bitmap = BitmapFactory.decodeFile(camera_file.getPath(), bf);
        	// extractThumbnail scales and centre-crops into a separate 100x100 bitmap, which is
        	// why the larger decoded bitmap can be recycled right after.
        	Bitmap id_bitmap_thumb = ThumbnailUtils.extractThumbnail(id_bitmap, 100, 100);
        	// decodeFile returns null when the file cannot be decoded, so recycle is only called
        	// on a real bitmap.
        	if(id_bitmap != null){
        		id_bitmap.recycle();
        	}
        	id_card_image.setImageBitmap(id_bitmap_thumb);//设置ImageView的图片
        }
	}
	
	/**
	 * Each capture creates a new file named from the user mobile plus the current milliseconds.
	 * EXTRA_OUTPUT makes the camera write the full image there instead of returning only a small
	 * preview in the Intent.
	 */
	private void capture() {// 调用相机拍摄
		String filePath = Environment.getExternalStorageDirectory().toString() + "/Pictures";
        Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
        camera_file = new File(filePath, HtaApplication.getInstance().getUserMobile()+System.currentTimeMillis()+".jpg");
        // Creates the Pictures directory if it does not exist yet.
        camera_file.getParentFile().mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camera_file)), REQUEST_CODE_CAMERA);//调用系统相机，获取图片
	}
	
	/**
	 * Checks run in this order: network, ID number, photo file on disk, payout info. The first
	 * failure shows its own toast and nothing is sent.
	 */
	private void submit_reg(){
		
		if(! CommonUtils.isNetWorkConnected(this)){
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}else{
			
			final String current_id_number = id_number.getText().toString().trim();
			final String current_alipay_name = alipay_name.getText().toString().trim();
			final String current_alipay_account = alipay_account.getText().toString().trim();
			final String current_bank = bank.getSelectedItem().toString();
			final String current_bank_account = bank_account.getText().toString().trim();
			
			if(current_id_number.length() == 0){
				Toast.makeText(this, R.string.reg_id_info_null, Toast.LENGTH_SHORT).show();
			}else if(camera_file == null || !camera_file.exists()){
				Toast.makeText(this, R.string.reg_id_image_null, Toast.LENGTH_SHORT).show();
			}else if((current_alipay_name.length() == 0 || current_alipay_account.length() == 0) && (current_bank.length() == 0 || current_bank_account.length() == 0)){
				Toast.makeText(this, R.string.reg_pay_info_null, Toast.LENGTH_SHORT).show();
			}else{
				// Outside touches cannot cancel the dialog. Every callback path below dismisses
				// it.
				submit_dialog = new ProgressDialog(InnerRegist.this);
				submit_dialog.setCanceledOnTouchOutside(false);
				submit_dialog.setMessage(getString(R.string.please_wait));
				submit_dialog.show();
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/inner_regist";
			RequestParams params = new RequestParams();
			
			// The session's mobile and token identify the user. Payout fields are sent even when
			// they are empty.
			params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
			params.put("user_token", HtaApplication.getInstance().getToken());
			params.put("id_number", current_id_number);
			params.put("band_alipay_name", current_alipay_name);
			params.put("band_alipay_account", current_alipay_account);
			params.put("band_bank", current_bank);
			params.put("band_bank_account", current_bank_account);
			
			// The earlier existence check already ensures a file here. Putting a File makes the
			// request multipart. If the file disappears meanwhile, the exception is only printed
			// and the request goes out without the photo.
			if(camera_file != null){
				try {
					params.put("id_card", camera_file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					
					// Decoded with the platform default charset.
					String json = new String(responseBody);
					
					try {
						JSONObject jsonObject = new JSONObject(json);
						// The reply is an envelope with Code, Data and, on error, Message. A
						// missing key throws JSONException, which the catch below handles.
						int Code = jsonObject.getInt("Code");
						String Data = jsonObject.getString("Data");
						
						if(Code == 200){//注册成功
							
							// Data must parse as a JSON object. Otherwise the catch below reports
							// no response even though Code was 200.
							JSONObject object = new JSONObject(Data);
							
							// Uses the same completeness rule as the form check, so each stored
							// flag means that pair was sent non-empty.
							if(current_alipay_name != null && current_alipay_name.length() != 0 && current_alipay_account != null && current_alipay_account.length() != 0){
								HtaApplication.getInstance().setUserAlipay(true);
							}else{
								HtaApplication.getInstance().setUserAlipay(false);
							}
							
							if(current_bank != null && current_bank.length() != 0 && current_bank_account != null && current_bank_account.length() != 0){
								HtaApplication.getInstance().setUserBank(true);
							}else{
								HtaApplication.getInstance().setUserBank(false);
							}
							
							if(camera_file != null){
								
								// Reads the flags just stored above, so they reflect this
								// submission.
								if(HtaApplication.getInstance().getUserBank() || HtaApplication.getInstance().getUserAlipay()){
									current_user_reg_status = 2;
								}else{
									current_user_reg_status = 1;
								}
							}else{
								current_user_reg_status = 1;
							}
							
							HtaApplication.getInstance().setUserRegStatus(current_user_reg_status);
							
							if(submit_dialog.isShowing()){
								submit_dialog.dismiss();
							}
							
							// RESULT_OK tells the caller that registration went through.
							setResult(RESULT_OK);
							finish();
						}else{//注册失败，获取服务器发来的Message
							
							String error_msg = jsonObject.getString("Message");
							
							try {
								// The server's message is URL-encoded; for example, "bad%20id"
								// becomes "bad id".
								error_msg = URLDecoder.decode(error_msg, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							if(submit_dialog.isShowing()){
								submit_dialog.dismiss();
							}
							Toast.makeText(InnerRegist.this, error_msg, Toast.LENGTH_SHORT).show();
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						if(submit_dialog.isShowing()){
							submit_dialog.dismiss();
						}
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					if(submit_dialog.isShowing()){
						submit_dialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				}
			});
			}
		  }
	  }
}
