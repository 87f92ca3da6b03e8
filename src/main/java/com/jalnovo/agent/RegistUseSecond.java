/*
 * Collects the second sign-up step: profile fields, gender, an ID card photo and at least one
 * complete payout method (Alipay or bank). It then posts them to the register endpoint of the
 * current server. The mobile number, password and share code arrive as extras from the launching
 * intent. The photo passes through a chain of activity results: tapping the image opens
 * SelectImageDialog, whose result code picks camera or gallery, and each of those returns to
 * onActivityResult, which shows a thumbnail and sets cameraFile, the file that gets uploaded. On a
 * Code 200 reply the account data is stored in HtaApplication and the activity finishes with
 * RESULT_OK; the back button finishes with RESULT_CANCELED.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistUseSecond extends Activity {
	public static final int	REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_SELECT = 50;
	/**
	 * REQUEST_CODE_SELECT_CAMERA and REQUEST_CODE_SELECT_GALLERY are not passed to
	 * startActivityForResult; onActivityResult compares them against the result code
	 * SelectImageDialog returns for REQUEST_CODE_SELECT.
	 */
	public static final int REQUEST_CODE_SELECT_CAMERA = 51;
	public static final int REQUEST_CODE_SELECT_GALLERY = 52;
	public static final int REQUEST_CODE_SELECT_FILE = 53;
	/**
	 * capturedFile is the output path handed to the camera app and is kept in the saved state;
	 * cameraFile is set only after an image decodes, and it is the file that submit_regist
	 * requires and uploads.
	 */
	private File cameraFile,capturedFile;
	private EditText user_name,user_nickname,brand,id_number,user_age,user_intro,
		user_alipay_name,user_alipay_account,user_bank_account;
	private Spinner user_bank;
	/**
	 * Set to the male value in onCreate and afterwards changed only by the radio group listener.
	 */
	private String selected_gender = "";
	private ImageView id_card_image;
	private RadioGroup radio_group;
	private RadioButton btn_male,btn_female;
	private Bitmap id_bitmap,id_bitmap_thumb;
	private LinearLayout btn_back;
	private Button btn_done;
	private TextView hta_rule_text;
	
	/**
	 * Mobile, password and share code come from the launching intent and are sent with the
	 * request; on success the password is also stored in HtaApplication.
	 */
	private String current_user_mobile,current_user_password,current_share_code;
	private int current_user_reg_status;
	/**
	 * Non-cancellable by outside touches so the form cannot be edited while the request is in
	 * flight.
	 */
	private ProgressDialog reg_dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.origin_regist_next);
		// The camera app may run long enough for this activity to be recreated; restoring the
		// pending path lets the REQUEST_CODE_CAMERA result still find the photo.
		if(savedInstanceState != null && savedInstanceState.getString("captured_file") != null){
			this.capturedFile = new File(savedInstanceState.getString("captured_file"));
		}
		this.reg_dialog = new ProgressDialog(RegistUseSecond.this);
		this.reg_dialog.setCanceledOnTouchOutside(false);
		this.reg_dialog.setMessage(getString(R.string.please_wait));
		Intent got_intent = getIntent();
		this.current_user_mobile = got_intent.getStringExtra("user_mobile");
		this.current_user_password =  got_intent.getStringExtra("pass_word");
		this.current_share_code = got_intent.getStringExtra("share_code");
		this.user_name = (EditText)findViewById(R.id.name_reg);
		this.user_nickname = (EditText)findViewById(R.id.nickname_reg);
		this.user_age = (EditText)findViewById(R.id.age_reg);
		this.brand = (EditText)findViewById(R.id.brand_reg);
		this.id_number = (EditText)findViewById(R.id.personal_id_reg);
		this.user_intro = (EditText)findViewById(R.id.personal_info_reg);
		this.id_card_image = (ImageView)findViewById(R.id.id_card_image);
		this.user_alipay_name =(EditText)findViewById(R.id.alipay_name_reg);
		this.user_alipay_account = (EditText)findViewById(R.id.alipay_account_reg);
		this.user_bank = (Spinner)findViewById(R.id.bank_reg);
		this.user_bank_account = (EditText)findViewById(R.id.bank_account_reg);
		this.hta_rule_text = (TextView)findViewById(R.id.hta_rule_text);
		this.radio_group = (RadioGroup)findViewById(R.id.gender_radio_group);
		this.btn_male = (RadioButton)findViewById(R.id.gender_male);
		this.btn_female = (RadioButton)findViewById(R.id.gender_female);
		this.selected_gender = "男";
		this.btn_back = (LinearLayout)findViewById(R.id.btn_org_reg_back);
		this.btn_done = (Button)findViewById(R.id.btn_done_reg);
		this.btn_back.setOnClickListener(this.onclicklistener);
		this.btn_done.setOnClickListener(this.onclicklistener);
		this.id_card_image.setOnClickListener(this.onclicklistener);
		this.hta_rule_text.setOnClickListener(this.onclicklistener);
		// Reads the checked id from the group rather than using the callback argument; any other
		// id leaves the previous gender in place.
		this.radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup view, int arg1) {
				int current_id = view.getCheckedRadioButtonId();
				switch(current_id){
				case R.id.gender_male:
					selected_gender = "男";
					break;
				case R.id.gender_female:
					selected_gender = "女";
					break;
				default:
					break;
				}
			}
			
		});
	}
	/**
	 * One listener serves four views and dispatches on view id; as a field initializer it already
	 * exists when onCreate registers it.
	 */
	public View.OnClickListener onclicklistener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_org_reg_back:
				RegistUseSecond.this.setResult(RESULT_CANCELED);
				RegistUseSecond.this.finish();
				break;
			case R.id.id_card_image:
				Intent intent_image = new Intent(RegistUseSecond.this,SelectImageDialog.class);
				// The chosen source comes back as a result code under REQUEST_CODE_SELECT and is
				// routed in onActivityResult.
				startActivityForResult(intent_image, REQUEST_CODE_SELECT);
				break;
			case R.id.btn_done_reg:
				submit_regist();
				break;
			case R.id.hta_rule_text:
				// Opened without a result; the rule text does not affect validation.
				Intent intent_contract = new Intent(RegistUseSecond.this,HtaRuleTextActivity.class);
				startActivity(intent_contract);
				break;
			default:
					break;
				
			}
		}
		
		
		
	};
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the pending camera path is saved; decoded bitmaps and cameraFile are not.
		if(capturedFile != null){
			outState.putString("captured_file", capturedFile.getPath());
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for a reduced image, each dimension shrunk by a factor near 10, which
        // keeps large photos from filling memory; both branches below use these options.
        options.inSampleSize = 10;    
		// The camera writes to capturedFile, so the photo is read from that path rather than from
		// the result intent.
		if(requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK){
				this.id_bitmap =  BitmapFactory.decodeFile(capturedFile.getPath(), options);  
				if(id_bitmap == null){
					// A failed decode returns before cameraFile is touched, so any earlier valid
					// image stays selected.
					return;
				}
				// The original full-size capture, not the downsampled bitmap, is what gets
				// uploaded in this branch.
				this.cameraFile = this.capturedFile;
				// Centre-crops to 500x280 for display; the decoded bitmap is then recycled because
				// only the thumbnail is kept on screen.
				this.id_bitmap_thumb = ThumbnailUtils.extractThumbnail(id_bitmap, 500, 280);
				id_bitmap.recycle();
				this.id_card_image.setImageBitmap(id_bitmap_thumb);
		}
		// Gallery results come back here after select_from_gallery, possibly as a content or a
		// file URI.
		if(requestCode == REQUEST_CODE_SELECT_FILE){
			if(resultCode == RESULT_OK && null != data){
				Uri uri = data.getData();
				if(null !=uri){
					String img_path = null;
					// A content URI is resolved to a file path via the media DATA column; any
					// query error is printed and img_path stays null.
					if("content".equalsIgnoreCase(uri.getScheme())){
						String[] projection = {MediaStore.Images.Media.DATA};
						Cursor cursor;
						try{
							cursor = getContentResolver().query(uri, projection, null,null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if(cursor.moveToFirst()){
									img_path = cursor.getString(column_index);
							}
							cursor.close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if ("file".equalsIgnoreCase(uri.getScheme())) {
						img_path = uri.getPath();  
					}  
					Bitmap newBitmap = BitmapFactory.decodeFile(img_path,options);
					// Either a path that could not be resolved or a file that would not decode
					// ends handling here, leaving cameraFile unchanged.
					if(img_path == null || newBitmap == null){
						return;
					}
					Bitmap newBitmap_thumb  = ThumbnailUtils.extractThumbnail(newBitmap, 400, 300);
					this.id_card_image.setImageBitmap(newBitmap_thumb);
					// A fixed cache name means each new gallery pick overwrites the previous copy
					// instead of piling up files.
					cameraFile = new File(getCacheDir(), "id_card.jpg");
					// write the downsampled image into a copy to upload; the selected file stays as it was
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cameraFile))) {
						// Re-encodes the downsampled bitmap as JPEG at quality 80, so gallery
						// uploads are much smaller than camera uploads, which send the original
						// file.
						newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
						bos.flush();  
					} catch (IOException e) {  
						e.printStackTrace();  
					}		
				}
			}
		}
		if(requestCode == REQUEST_CODE_SELECT){
			// SelectImageDialog reports the user's choice through its result code, which is why
			// RESULT_OK is not checked here.
			if(resultCode == REQUEST_CODE_SELECT_CAMERA){
				takepicture();
			}
			if(resultCode == REQUEST_CODE_SELECT_GALLERY){
				select_from_gallery();
			}
		}
	}
	
	/**
	 * Builds a unique name from the mobile number and the current millisecond time under the
	 * external Pictures folder, then starts the camera with that file as its output.
	 */
	private void takepicture(){
		 String filePartPath = Environment.getExternalStorageDirectory().toString() + "/Pictures";
		 capturedFile = new File(filePartPath,
		            current_user_mobile + System.currentTimeMillis() + ".jpg");
		 // The folder may not exist yet, and the camera app needs it in order to write the file.
		 capturedFile.getParentFile().mkdirs();
		 startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedFile)), RegistUseSecond.REQUEST_CODE_CAMERA);
	}
	/**
	 * Opens the system picker on external images; the result arrives under
	 * REQUEST_CODE_SELECT_FILE.
	 */
	private void select_from_gallery(){
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);	
	}
	/**
	 * Validates the form, then posts it; with no network or a failed check it only shows a toast
	 * and sends nothing.
	 */
	private void submit_regist(){
		if(!CommonUtils.isNetWorkConnected(this)){
			Toast.makeText(RegistUseSecond.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();	
		}else{
			final String current_name=this.user_name.getText().toString().trim();
			final String current_nickname = this.user_nickname.getText().toString().trim();
			final String current_gender = this.selected_gender;
			final String current_brand = this.brand.getText().toString().trim();
			final String current_age = this.user_age.getText().toString().trim();
			final String current_id_number = this.id_number.getText().toString().trim();
			final String current_user_intro = this.user_intro.getText().toString().trim();
			final String current_alipay_name = this.user_alipay_name.getText().toString().trim();
			final String current_alipay_account = this.user_alipay_account.getText().toString().trim();
			// The bank is the spinner's selected item as text, so its emptiness depends on the
			// spinner's entries.
			final String current_bank = this.user_bank.getSelectedItem().toString();
			final String current_bank_account  = this.user_bank_account.getText().toString().trim();
			// Checks run in order and only the first failure is reported; the name and intro
			// fields are never required.
			if(current_nickname.length() == 0 ){
				Toast.makeText(RegistUseSecond.this, R.string.nickname_is_null, Toast.LENGTH_SHORT).show();	
			}else if(current_gender.length() == 0){
				Toast.makeText(RegistUseSecond.this, R.string.gender_is_null, Toast.LENGTH_SHORT).show();	
			}else if(current_brand.length() == 0 ){
				Toast.makeText(RegistUseSecond.this, R.string.brand_is_null, Toast.LENGTH_SHORT).show();
			}else if(current_age.length() == 0){
				Toast.makeText(RegistUseSecond.this, R.string.age_is_null, Toast.LENGTH_SHORT).show();	
			}else if(current_id_number.length() == 0){
				Toast.makeText(RegistUseSecond.this, R.string.reg_id_info_null, Toast.LENGTH_SHORT).show();	
			}else if(this.cameraFile == null){
				Toast.makeText(RegistUseSecond.this, R.string.reg_id_image_null, Toast.LENGTH_SHORT).show();
			}else if((current_alipay_name.length() == 0||current_alipay_account.length() == 0) && (current_bank.length() == 0 || current_bank_account.length() == 0)){
				Toast.makeText(RegistUseSecond.this, R.string.reg_pay_info_null, Toast.LENGTH_SHORT).show();
			}else{
				
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				// The host comes from HtaApplication at submit time, so the target server follows
				// whatever the application currently holds.
				String uri_post = "https://"+HtaApplication.getCurrentUrl()+"/sales_server/register";
				RequestParams params = new RequestParams();
				params.put("user_mobile", this.current_user_mobile);
				params.put("password",this.current_user_password);
				params.put("device_type",2);
				params.put("user_name", current_name);
				params.put("user_nickname", current_nickname);
				params.put("gender", current_gender);
				params.put("age", current_age);
				params.put("brand", current_brand);
				params.put("id_number", current_id_number);
				params.put("personal_info", current_user_intro);
				params.put("band_alipay_name",current_alipay_name);
				params.put("band_alipay_account",current_alipay_account);
				params.put("band_bank",current_bank);
				params.put("band_bank_account",current_bank_account);
				params.put("share_code",this.current_share_code);
				if(this.cameraFile != null){
					try {
						// Adding a File makes loopj send the request as multipart; a missing file
						// is only printed and the request still goes out without the image.
						params.put("id_card", cameraFile);
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Shown before posting; the callbacks below dismiss it before reporting success or
				// an error.
				this.reg_dialog.show();
				asyncClient.post(uri_post, params, new AsyncHttpResponseHandler(){

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if(RegistUseSecond.this.reg_dialog.isShowing()){
							RegistUseSecond.this.reg_dialog.dismiss();
						}
						// Uses the application context because the toast may outlive this
						// activity.
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();		
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Decodes the body with the platform default charset before JSON parsing.
						String json = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(json);
							// The reply carries Code and Data, where Data is a string that holds a
							// nested JSON object with UserMobile, UserToken and ShareCode.
							int Code = jsonObject.getInt("Code");
							String Data = jsonObject.getString("Data");
							if(Code == 200){
								JSONObject jsonObjectData = new JSONObject(Data);
								String json_mobile = jsonObjectData.getString("UserMobile");
								String json_token = jsonObjectData.getString("UserToken");
								String json_share_code = jsonObjectData.getString("ShareCode");
								// The session (mobile, token, share code from the server) and the
								// locally entered profile values are all written to HtaApplication
								// before finishing.
								HtaApplication.getInstance().setUserMobile(json_mobile);
								HtaApplication.getInstance().setToken(json_token);
								HtaApplication.getInstance().setPassword(RegistUseSecond.this.current_user_password);
								HtaApplication.getInstance().setUserAge(current_age);
								HtaApplication.getInstance().setUserBrand(current_brand);
								HtaApplication.getInstance().setUserGender(current_gender);
								HtaApplication.getInstance().setUserName(current_name);
								HtaApplication.getInstance().setUserNick(current_nickname);
								HtaApplication.getInstance().setUserIDNum(current_id_number);
								HtaApplication.getInstance().setUserType(2);
								HtaApplication.getInstance().setUserInfo(current_user_intro);
								HtaApplication.getInstance().setShareCode(json_share_code);
								// A payout method counts as bound only when both of its fields are
								// non-empty, matching the rule used in validation.
								if(current_alipay_name != null && current_alipay_name.length() != 0 && current_alipay_account!=null && current_alipay_account.length()!=0){
									HtaApplication.getInstance().setUserAlipay(true);
								}else{
									HtaApplication.getInstance().setUserAlipay(false);
								}
								if(current_bank != null && current_bank.length()!= 0 && current_bank_account != null && current_bank_account.length() != 0){
									HtaApplication.getInstance().setUserBank(true);
								}else{
									HtaApplication.getInstance().setUserBank(false);
								}
								// Status 2 needs an image and at least one bound payout method,
								// otherwise 1; for example an image, an Alipay pair and an empty
								// bank account give alipay true, bank false, status 2.
								if(cameraFile != null){
									if(HtaApplication.getInstance().getUserBank() || HtaApplication.getInstance().getUserAlipay()){
										current_user_reg_status = 2;
									}else{
										current_user_reg_status = 1;
									}	
								}else{
									current_user_reg_status = 1;
								}
								HtaApplication.getInstance().setUserRegStatus(current_user_reg_status);
								if(RegistUseSecond.this.reg_dialog.isShowing()){
									RegistUseSecond.this.reg_dialog.dismiss();
								}
								// Tells the caller registration succeeded; this is the only path
								// that returns RESULT_OK.
								RegistUseSecond.this.setResult(RESULT_OK);
								RegistUseSecond.this.finish();
							}else{
								// The server's Message is URL-encoded, so it is decoded as UTF-8
								// before being shown.
								String error_msg = jsonObject.getString("Message");
								try {
									error_msg = URLDecoder.decode(error_msg, "utf-8");
									if(RegistUseSecond.this.reg_dialog.isShowing()){
										RegistUseSecond.this.reg_dialog.dismiss();
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}	
								Toast.makeText(RegistUseSecond.this, error_msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(RegistUseSecond.this.reg_dialog.isShowing()){
								RegistUseSecond.this.reg_dialog.dismiss();
							}
							Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
					}
					
				});
			}
		}
	}
}
