/*
 * Lets a user attach a photo of an order, choose a payment type and send the order to the sales
 * server. Tapping the image opens SelectImageDialog, whose result code routes to the camera or the
 * gallery. Either path downsamples the picture, shows a 400x300 thumbnail and writes a JPEG copy
 * to compressFile. Tapping done first asks the server for available vouchers: if there are any,
 * SubmitOrderDialog shows their count and sum and hands back the id list, otherwise an empty list
 * is used. Both paths end in submit_order, which uploads the payment type, voucher ids and
 * compressFile, and closes the screen on success.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单
 */	
public class SubmitOrderActivity extends Activity {
	
	/**
	 * Request codes that onActivityResult uses to route results; REQUEST_CODE_SELECT_CAMERA and
	 * REQUEST_CODE_SELECT_GALLERY are instead compared against the result code that
	 * SelectImageDialog returns.
	 */
	public static final int REQUEST_VOCHER_DETAIL_INFORMATION = 41;
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_SELECT = 50;
	public static final int REQUEST_CODE_SELECT_CAMERA = 51;
	public static final int REQUEST_CODE_SELECT_GALLERY = 52;
	public static final int REQUEST_CODE_SELECT_FILE = 53;
	/*************************************
	 *****嵌入控件*****/
	private LinearLayout btn_back;
	private Button btn_done;
	private ImageView capture_img,order_example;
	private TextView order_image_text;
	private RadioGroup radio_group;
	private RadioButton alipay_btn,bank_btn;
	
	/*************************************
	 *****初始化值*****/
	private ProgressDialog order_progress_dialog;
	/**
	 * Target file the camera app writes into; it is set before the camera launches and saved in
	 * onSaveInstanceState, so it still exists when the result arrives after the activity was
	 * recreated.
	 */
	private File cameraFile;
	/**
	 * JPEG copy of the last chosen picture; submit_order stops with a toast while it is null, and
	 * each new pick replaces it.
	 */
	private File compressFile;
	/**  
	 * charge_type=1=>使用支付宝账户  
	 * charge_type=2=>使用个人银行账户   
	 * */
	private int input_paytype;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_order);
		btn_back = (LinearLayout) findViewById(R.id.btn_submit_order_back);
		btn_done = (Button) findViewById(R.id.btn_submit_order_done);
		capture_img = (ImageView) findViewById(R.id.order_image);
		order_example = (ImageView) findViewById(R.id.order_example_img);
		order_image_text = (TextView) findViewById(R.id.order_image_text);
		radio_group = (RadioGroup) findViewById(R.id.paytype_radio_group);
		alipay_btn = (RadioButton) findViewById(R.id.paytype_alipay);
		bank_btn = (RadioButton) findViewById(R.id.paytype_bank);
		/**
		 * 初始化数据
		 */
		input_paytype = 1;
		// Restores the camera target path; without it a recreated activity would reach the camera
		// branch of onActivityResult with cameraFile unset.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		// Maps the checked button to input_paytype (alipay gives 1, bank gives 2); any other id
		// leaves the value unchanged.
		radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	          @Override
	          public void onCheckedChanged(RadioGroup view, int checkedId) {
	              int radioButtonId = view.getCheckedRadioButtonId();
	              switch(radioButtonId){
	            	  case R.id.paytype_alipay:
	            		  input_paytype = 1;
	            		  break;
	            	  case R.id.paytype_bank:
	            		  input_paytype = 2;
	            		  break;
	              }
	          }
	      });
		/**
		 * 检查当前是否只有一种支付方式，如果是，隐藏radio选择按钮
		 */
		Boolean is_alipay_account = HtaApplication.getInstance().getUserAlipay();
		Boolean is_bank_account = HtaApplication.getInstance().getUserBank();
		
		// When exactly one account type is set, the other button is hidden and the remaining one
		// is checked, which sets input_paytype through the listener above; with both or neither
		// set, both buttons stay visible and input_paytype keeps its default of 1 until the user
		// picks.
		if(is_alipay_account && !is_bank_account){
			alipay_btn.setVisibility(View.VISIBLE);
			bank_btn.setVisibility(View.GONE);
			alipay_btn.setChecked(true);
			
		}else if(!is_alipay_account && is_bank_account){
			alipay_btn.setVisibility(View.GONE);
			bank_btn.setVisibility(View.VISIBLE);
			bank_btn.setChecked(true);
		}
		
		btn_back.setOnClickListener(onclicklistener);
		btn_done.setOnClickListener(onclicklistener);
		capture_img.setOnClickListener(onclicklistener);
		order_example.setOnClickListener(onclicklistener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			outState.putString("camera_file", cameraFile.getPath());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // The same options serve both the camera and the gallery branches, so the saved JPEG is
	    // the downsampled bitmap, not the full-size original.
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 10;    // width，hight设为原来的十分一
	    //拍照
	    if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {    
	    		// Reads the file the camera wrote through EXTRA_OUTPUT; the returned intent is not
	    		// used in this branch.
	    		Bitmap photo_bitmap = BitmapFactory.decodeFile(cameraFile.getPath(), options); 
	            if (photo_bitmap == null) {
	            	Toast.makeText(SubmitOrderActivity.this, R.string.order_image_is_null, Toast.LENGTH_SHORT).show();
	            	return;
	            }
	            // The thumbnail is only for display; the larger decoded bitmap is what gets
	            // compressed to disk below.
	            Bitmap photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(photo_bitmap, 400, 300);
	            capture_img.setImageBitmap(photo_bitmap_thumb);
	            order_image_text.setText("");

	            // The copy goes to an orderPhotos folder on external storage under the camera
	            // file's name; mkdirs creates the folder if it is missing.
	            String compressFilePath = Environment.getExternalStorageDirectory().toString()
	                    + "/orderPhotos";
	            compressFile = new File(compressFilePath, cameraFile.getName());
	        	compressFile.getParentFile().mkdirs();
	        	try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(compressFile))) {
	        	    // Writes the copy at JPEG quality 80; an IOException is only printed.
	        	    photo_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);           
	        	    bos.flush();
	        	 } catch (IOException e) {
	        	    e.printStackTrace();   
	        	 }
	        	// Releases the decoded bitmap once the JPEG is written; only the thumbnail stays
	        	// in the ImageView.
	        	photo_bitmap.recycle();
	    }
	    
	    //select from gallery
	    if(requestCode == REQUEST_CODE_SELECT_FILE && resultCode == RESULT_OK){
	    	if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String filePath = null;
                    // A content URI is resolved through the MediaStore DATA column, and a file URI
                    // uses its path directly; any other scheme leaves filePath null, which ends in
                    // the toast below.
                    if ("content".equalsIgnoreCase(uri.getScheme())) {
                        String[] projection = { MediaStore.Images.Media.DATA };
                        Cursor cursor = null;

                        try {
                            // Any exception here, including a null cursor, is caught and leaves
                            // filePath null.
                            cursor = getContentResolver().query(uri, projection, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                            if (cursor.moveToFirst()) {
                                filePath = cursor.getString(column_index);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } 
                    else if ("file".equalsIgnoreCase(uri.getScheme())) {
                        filePath = uri.getPath();
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
                    // A missing path or an undecodable file shows the toast and returns, leaving
                    // the earlier compressFile in place.
                    if (filePath == null || bitmap == null) {
                    	Toast.makeText(SubmitOrderActivity.this, R.string.order_image_is_null, Toast.LENGTH_SHORT).show();
                    	return;
                    }
		            Bitmap newBitmap_thumb = ThumbnailUtils.extractThumbnail(bitmap, 400, 300);
		            capture_img.setImageBitmap(newBitmap_thumb);
		            
		            String compressFilePath = Environment.getExternalStorageDirectory().toString()
		                    + "/orderPhotos";
		            // The copy keeps the picked file's name, so picking the same image twice
		            // overwrites the same copy.
		            compressFile = new File(compressFilePath, new File(filePath).getName());
		            compressFile.getParentFile().mkdirs();
		    	        	try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(compressFile))) {
		    	        	    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);           
		    	        	    bos.flush();
		    	        	 } catch (IOException e) {
		    	        	    e.printStackTrace();   
		    	        	 }
					bitmap.recycle();
                }
            }
	    }
	    
	    //现金券详情
	    if(requestCode == REQUEST_VOCHER_DETAIL_INFORMATION && resultCode == RESULT_OK){
	    	/**
	    	 * 获取当前的vocher_id list 并提交订单详情
	    	 */
	    	String[] current_vocher_list = data.getExtras().getStringArray("vocher_id_list");
	    	// current_vocher_list comes from SubmitOrderDialog's confirm button; the dialog is
	    	// shown here, and submit_order then configures and shows it again.
	    	try {
				order_progress_dialog = new ProgressDialog(SubmitOrderActivity.this);
				order_progress_dialog.setCanceledOnTouchOutside(false);
				order_progress_dialog.setMessage(getString(R.string.please_wait));
				order_progress_dialog.show();
				submit_order(current_vocher_list);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	    }
	    
	    //select image
	    if (requestCode == REQUEST_CODE_SELECT) {

            // SelectImageDialog reports the user's choice through its result code rather than
            // RESULT_OK; any other code does nothing.
            if (resultCode == REQUEST_CODE_SELECT_CAMERA) {
                takepicture();
            }

            if (resultCode == REQUEST_CODE_SELECT_GALLERY) {
                select_from_gallery();
            }
        }

	}
	
	/**********************************
	 * 开启拍照
	 */
	private void takepicture(){
		// The name joins "order", the user's mobile number and the current milliseconds, so each
		// capture gets its own file under Photos.
		String filePath = Environment.getExternalStorageDirectory().toString()
        + "/Photos";
		cameraFile = new File(filePath, "order"+HtaApplication.getInstance().getUserMobile() + System.currentTimeMillis() + ".jpg");
		cameraFile.getParentFile().mkdirs();
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
	}
	
	/*******************************************
	 * 从相册选择照片:
	 */
	private void select_from_gallery(){
		// Opens the system picker over external images; its result comes back under
		// REQUEST_CODE_SELECT_FILE.
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**************************************
	 * 按键点击事件
	 */
	public View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			// All four views share this listener, and it dispatches on the view id.
			switch (v.getId()) {
			case R.id.btn_submit_order_back:
				finish();
				break;
			case R.id.order_image:
				 Intent intent_image = new Intent(SubmitOrderActivity.this, SelectImageDialog.class);
				 startActivityForResult(intent_image, REQUEST_CODE_SELECT);
				break;
			case R.id.btn_submit_order_done:
				check_available_vocher();
				break;
			
			case R.id.order_example_img:
				Intent intent = new Intent(SubmitOrderActivity.this,SingleLocalImageActivity.class);
				Bundle b = new Bundle();
				// Passes the example drawable's resource id so SingleLocalImageActivity can show
				// it.
				b.putInt("bitmap_drawable", R.drawable.order_example);
				intent.putExtras(b);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};
	
	/***************************************
	 * 核算当前现金券数量及金额
	 */
	private void check_available_vocher(){
		// First step of submission: it fetches the user's vouchers before the order itself is
		// sent.
		if (!CommonUtils.isNetWorkConnected(SubmitOrderActivity.this)) {
			Toast.makeText(SubmitOrderActivity.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost = "https://"+ HtaApplication.getCurrentUrl() +"/sales_server/get_vocher_available_list";
		RequestParams params = new RequestParams();
		params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
		params.put("user_token", HtaApplication.getInstance().getToken());
		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String json = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(json);
							// Expected envelope: Code, Data as a JSON string and, when Code is not
							// 200, a URL-encoded Message.
							int Code = jsonObject.getInt("Code");
							String Data = jsonObject.getString("Data");
							if (Code == 200) {
								JSONObject jsonObjectData = new JSONObject(Data);
								// TotalAmount decides whether the confirmation dialog is shown,
								// while the money total is summed from the Record entries.
								int total_vocher_num = jsonObjectData.getInt("TotalAmount");
								if(total_vocher_num > 0){//如果有现金卷，跳转详情界面
									String json_vocher_array = jsonObjectData.getString("Record");
									JSONArray jarray = new JSONArray(json_vocher_array);
									int lenth = jarray.length();
									int total_vocher_momey = 0;
									String[] vocher_id_list = new String[lenth];
									for(int i = 0;i < lenth; i++){
										JSONObject tempobj = jarray.getJSONObject(i);
										String vocher_id = tempobj.getString("VocherID");
										String vocher_money = tempobj.getString("VocherMoney");
										String vocher_title = tempobj.getString("VocherTitle");
										try {
											vocher_title=URLDecoder.decode(vocher_title, "utf-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										String[] single_vocher = new String[3];
										single_vocher[0] = vocher_id;
										single_vocher[1] = vocher_money;
										single_vocher[2] = vocher_title;
										vocher_id_list[i] = vocher_id;
										// VocherMoney is parsed as a whole number and added; for
										// example, records with "10" and "20" give a total of 30.
										total_vocher_momey += Integer.parseInt(vocher_money);
									}
									Intent intent = new Intent(SubmitOrderActivity.this, SubmitOrderDialog.class);
									Bundle b = new Bundle();
									b.putInt("total_vocher_num", total_vocher_num);
									b.putInt("total_vocher_money", total_vocher_momey);
									b.putStringArray("vocher_id_list", vocher_id_list);
									intent.putExtras(b);
									// The order is submitted only after SubmitOrderDialog returns
									// RESULT_OK with the id list.
									startActivityForResult(intent, REQUEST_VOCHER_DETAIL_INFORMATION);
								}else{
									// With no vouchers, an empty list is sent; the new dialog is
									// not shown here because submit_order shows it.
									String[] void_array = new String[0];
									try {
										order_progress_dialog = new ProgressDialog(SubmitOrderActivity.this);
										submit_order(void_array);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								}
							} else {
								String error_msg = jsonObject.getString("Message");
								try {
									// If decoding fails, the raw message text is shown instead.
									error_msg=URLDecoder.decode(error_msg, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								Toast.makeText(SubmitOrderActivity.this, error_msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed or incomplete response body ends in this generic toast.
							Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
				});
	}
	
	/*************************************
	 * 提交订单
	 */
	private void submit_order(String[] vocher_list)throws FileNotFoundException{
		// Every exit dismisses order_progress_dialog, so callers must create it before calling.
		if (!CommonUtils.isNetWorkConnected(SubmitOrderActivity.this)) {
			order_progress_dialog.dismiss();
			Toast.makeText(SubmitOrderActivity.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		// An order cannot be sent without a saved picture.
		if(compressFile == null){
			order_progress_dialog.dismiss();
			Toast.makeText(SubmitOrderActivity.this, R.string.order_image_is_null, Toast.LENGTH_SHORT).show();
			return;
		}
		order_progress_dialog.setCanceledOnTouchOutside(false);
		order_progress_dialog.setMessage(getString(R.string.please_wait));
		order_progress_dialog.show();
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost = "https://"+ HtaApplication.getCurrentUrl() +"/sales_server/create_sales_order";
		RequestParams params = new RequestParams();
		params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
		params.put("user_token", HtaApplication.getInstance().getToken());
		// 1 for the alipay account, 2 for the bank account, as set by the radio listener or the
		// default.
		params.put("charge_type", input_paytype);
		params.put("vocher_list", vocher_list);
		if(compressFile != null){
			// Adding a File makes the request a multipart upload carrying the JPEG copy.
			params.put("order_img", compressFile);
		}
		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String json = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(json);
							int Code = jsonObject.getInt("Code");
							String Data = jsonObject.getString("Data");
							// 提交成功之后的操作
							if (Code == 200) {
								// Success needs an OrderID inside Data; if it is missing,
								// getString throws and the catch below shows the generic error.
								JSONObject jsonObjectData = new JSONObject(Data);
								jsonObjectData.getString("OrderID");
								// Closes the screen after success; no result is set for the
								// caller.
								if (order_progress_dialog.isShowing()){
									order_progress_dialog.dismiss();
								}
								//提交完订单后
								finish();
							} else {
								String error_msg = jsonObject.getString("Message");
								try {
									error_msg=URLDecoder.decode(error_msg, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								// The server's URL-decoded message is shown and the screen stays
								// open so the user can retry.
								order_progress_dialog.dismiss();
								Toast.makeText(SubmitOrderActivity.this, error_msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							order_progress_dialog.dismiss();
							Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// A transport failure or non-2xx status only dismisses the dialog and
						// shows a toast; nothing is retried.
						order_progress_dialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
				});
	}
}
