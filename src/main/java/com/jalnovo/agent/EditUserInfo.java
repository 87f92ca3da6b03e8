/*
 * Lets the signed-in user edit nickname, brand, personal info and profile photo, then posts the
 * changes to the server. onCreate fills the fields from the HtaApplication singleton and shows the
 * stored photo, downloading it again when the local file cannot be shown. The photo button opens
 * SelectImageDialog, whose result code picks the camera or the gallery; onActivityResult then
 * shows a thumbnail and writes a JPEG copy into compressFile. submit_change sends the text fields
 * plus that copy as one POST, and only on a 200 code writes the new values back to HtaApplication
 * and closes the screen. cameraFile is saved across recreation so a camera result can still find
 * its file.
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
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfo extends Activity {
	/**
	 * Prefilled from HtaApplication in onCreate; their trimmed text is what submit_change sends.
	 */
	private EditText edit_nickname, edit_brand, edit_userinfo;
	private Button btn_capture_photo, btn_done_edit;
	private LinearLayout btn_back_edit;
	private TextView btn_reset_pw, btn_update_pay_account;
	private ImageView photo_img;
	/**
	 * Full-size bitmaps are decoded at half size and recycled once a thumbnail is made; only the
	 * thumbnails stay on screen.
	 */
	private Bitmap current_photo_bitmap, photo_bitmap, current_photo_bitmap_thumb,
			photo_bitmap_thumb;
	private Bitmap downloadBitmap;
	private ProgressDialog submit_dialog;
	/**
	 * cameraFile is where the camera app writes; compressFile is the JPEG copy to upload, null
	 * until a new photo is picked this session, and its null check decides whether a photo is
	 * sent.
	 */
	private File cameraFile, compressFile, downloadFile;
	/**
	 * Path handed to the full-screen viewer when the photo is tapped, and stored as the local
	 * photo after a successful upload.
	 */
	private String final_local_filepath;

	/**
	 * REQUEST_CODE_SELECT_CAMERA and REQUEST_CODE_SELECT_GALLERY are compared against the result
	 * code the chooser returns, not used as request codes.
	 */
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_SELECT = 50;
	public static final int REQUEST_CODE_SELECT_CAMERA = 51;
	public static final int REQUEST_CODE_SELECT_GALLERY = 52;
	public static final int REQUEST_CODE_SELECT_FILE = 53;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_info);
		// Restores the camera output path saved in onSaveInstanceState, so a camera result that
		// arrives after the activity was recreated can still decode the file.
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		// One dialog is reused for every submit; touches outside do not close it, so the user
		// waits for the reply.
		submit_dialog = new ProgressDialog(this);
		submit_dialog.setCanceledOnTouchOutside(false);
		submit_dialog.setMessage(getString(R.string.please_wait));
		edit_nickname = (EditText) findViewById(R.id.edit_nickname_content);
		edit_brand = (EditText) findViewById(R.id.edit_brand_content);
		edit_userinfo = (EditText) findViewById(R.id.edit_userinfo_content);
		photo_img = (ImageView) findViewById(R.id.user_photo);
		photo_img.setOnClickListener(onclicklistener);
		edit_nickname.setText(HtaApplication.getInstance().getUserNick());
		edit_brand.setText(HtaApplication.getInstance().getUserBrand());
		edit_userinfo.setText(HtaApplication.getInstance().getUserInfo());
		btn_back_edit = (LinearLayout) findViewById(R.id.btn_back_edit);
		btn_done_edit = (Button) findViewById(R.id.btn_done_edit);
		btn_capture_photo = (Button) findViewById(R.id.btn_capture_edit);
		btn_reset_pw = (TextView) findViewById(R.id.btn_reset_password);
		btn_update_pay_account = (TextView) findViewById(R.id.btn_update_pay_account);
		btn_back_edit.setOnClickListener(onclicklistener);
		btn_done_edit.setOnClickListener(onclicklistener);
		btn_capture_photo.setOnClickListener(onclicklistener);
		btn_reset_pw.setOnClickListener(onclicklistener);
		btn_update_pay_account.setOnClickListener(onclicklistener);
		String current_local_photo = HtaApplication.getInstance().getUserLocalPhoto();
		String current_remote_photo = HtaApplication.getInstance().getUserRemotePhoto();
		// Both values must be non-null; if either is null the layout's default image stays and no
		// download is tried.
		if ((current_local_photo == null || current_remote_photo == null)) {
			return;
		} else {
			// The local path is preferred; an empty local path falls back to the remote value,
			// passed to decodeFile as a path.
			if (current_local_photo != null && !current_local_photo.equals("")) {
				final_local_filepath = current_local_photo;
			} else {
				final_local_filepath = current_remote_photo;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 2 halves each side, so a 3000x2000 file decodes as 1500x1000, a quarter
			// of the memory.
			options.inSampleSize = 2;
			try {
				current_photo_bitmap = BitmapFactory.decodeFile(final_local_filepath, options);
				// extractThumbnail center-crops to a square and scales it to 800x800; the
				// half-size bitmap is recycled after that.
				current_photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(
						current_photo_bitmap, 800, 800);
				photo_img.setImageBitmap(current_photo_bitmap_thumb);
				current_photo_bitmap.recycle();
			} catch (Exception e) {
				// local photo could not be shown, fetch it from the server instead
				final String downloadFilePath = Environment.getExternalStorageDirectory().toString()
						+ "/downloadPhotos";
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				// Any exception while decoding or showing the local file ends up here, and the
				// photo is fetched as raw bytes from the remote URL.
				asyncClient.get(current_remote_photo, new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
						Bitmap downloadBitmap = BitmapFactory.decodeByteArray(binaryData, 0,
								binaryData.length);
						// The downloaded photo is shown at 100x100, smaller than the 800x800 used
						// for a local file.
						Bitmap downloadBitmap_thumb = ThumbnailUtils.extractThumbnail(downloadBitmap, 100, 100);
						photo_img.setImageBitmap(downloadBitmap_thumb);
						// Name is the user's mobile plus the current milliseconds, so each
						// download gets a fresh name; the exists/delete step only matters on a
						// collision.
						File downloadFile = new File(downloadFilePath, HtaApplication.getInstance()
								.getUserMobile() + System.currentTimeMillis() + ".jpg");
						Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
						int quality = 100;
						OutputStream stream;
						try {
							if (downloadFile.exists()) { // remove photo if it already exists
								downloadFile.delete();
							}
							downloadFile.getParentFile().mkdirs();
							downloadFile.createNewFile();
							stream = new FileOutputStream(downloadFile);
							// Re-encodes the downloaded bitmap as JPEG at quality 100 into the new
							// file.
							downloadBitmap.compress(format, quality, stream);
							stream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// Next time onCreate decodes this saved copy instead of downloading again.
						HtaApplication.getInstance().setUserLocalPhoto(downloadFile.getPath());
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
							Throwable error) {
					}
				});
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only cameraFile survives recreation; compressFile and the bitmaps do not.
		if (cameraFile != null) {
			outState.putString("camera_file", cameraFile.getPath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Camera and gallery results are both decoded at half size.
		options.inSampleSize = 2;
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
			// cameraFile was set by takepicture or restored in onCreate; the camera app wrote the
			// full image there because EXTRA_OUTPUT pointed at it.
			photo_bitmap = BitmapFactory.decodeFile(cameraFile.getPath(), options);
			if (photo_bitmap == null) { // not a picture: keep the current photo
				return;
			}
			photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(photo_bitmap, 100, 100);
			photo_img.setImageBitmap(photo_bitmap_thumb);
			final String compressFilePath = Environment.getExternalStorageDirectory().toString()
					+ "/compressPhotos";
			// The copy keeps the camera file's name but goes into a separate compressPhotos
			// folder, re-encoded as JPEG at quality 80.
			compressFile = new File(compressFilePath, cameraFile.getName());
			compressFile.getParentFile().mkdirs();
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
						compressFile));
				photo_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			photo_bitmap.recycle();
			// A later tap on the photo shows this compressed copy.
			final_local_filepath = compressFile.getPath();
		}
		if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					String filePath = null;
					// A content URI is resolved to a file path through the MediaStore DATA column;
					// a file URI gives the path directly; any other scheme leaves filePath null.
					if ("content".equalsIgnoreCase(uri.getScheme())) {
						String[] projection = { MediaStore.Images.Media.DATA };
						Cursor cursor = null;

						try {
							cursor = getContentResolver().query(uri, projection, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							// An empty cursor leaves filePath null, which the null-bitmap check
							// below then handles.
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
					} else if ("file".equalsIgnoreCase(uri.getScheme())) {
						filePath = uri.getPath();
					}
					Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
					if (bitmap == null) { // no path or not a picture: keep the current photo
						return;
					}
					// Gallery picks are shown as a 400x300 thumbnail, unlike the 100x100 camera
					// thumbnail.
					Bitmap newBitmap_thumb = ThumbnailUtils.extractThumbnail(bitmap, 400, 300);
					photo_img.setImageBitmap(newBitmap_thumb);
					// the compressed copy goes beside the camera's, never over the picked original
					compressFile = new File(Environment.getExternalStorageDirectory().toString()
							+ "/compressPhotos", HtaApplication.getInstance().getUserMobile()
							+ System.currentTimeMillis() + ".jpg");
					compressFile.getParentFile().mkdirs();
					try {
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
								compressFile));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush();
						bos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					final_local_filepath = compressFile.getPath();
				}
			}
		}
		// The chooser reports the user's choice through resultCode; a cancelled chooser matches
		// neither constant, so nothing happens.
		if (requestCode == REQUEST_CODE_SELECT) {
			if (resultCode == REQUEST_CODE_SELECT_CAMERA) {
				takepicture();
			}
			if (resultCode == REQUEST_CODE_SELECT_GALLERY) {
				select_from_gallery();
			}
		}
	}

	/**
	 * One listener serves every clickable view and dispatches on the view id.
	 */
	public View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back_edit:
				finish();
				break;
			case R.id.user_photo:
				// Passes final_local_filepath, which is still null if no photo was ever loaded or
				// picked.
				Intent intent = new Intent(EditUserInfo.this, SingleLocalImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("bitmap_url", final_local_filepath);
				bundle.putInt("bitmap_drawable", 0);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.btn_capture_edit:
				Intent intent_image = new Intent(EditUserInfo.this, SelectImageDialog.class);
				// The chooser's answer comes back to onActivityResult under REQUEST_CODE_SELECT.
				startActivityForResult(intent_image, REQUEST_CODE_SELECT);
				break;
			case R.id.btn_update_pay_account:
				Intent update_account_intent = new Intent(EditUserInfo.this,
						UpdatePayAccountActivity.class);
				startActivity(update_account_intent);
				break;
			case R.id.btn_reset_password:
				Intent reset_pw_intent = new Intent(EditUserInfo.this, ResetPasswordActivity.class);
				startActivity(reset_pw_intent);
				break;
			case R.id.btn_done_edit:
				// The dialog is shown before submit_change runs; each path inside it, validation
				// failures included, dismisses it again.
				try {
					submit_dialog.show();
					submit_change();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					if (submit_dialog.isShowing()) {
						submit_dialog.dismiss();
					}
				}
				break;
			}
		}
	};

	private void takepicture() {
		// Each shot gets a new name (mobile plus milliseconds) and the folder is created first so
		// the camera app can write there; onActivityResult reads the file back through cameraFile.
		final String filePath = Environment.getExternalStorageDirectory().toString() + "/"
				+ "Photos";
		cameraFile = new File(filePath, HtaApplication.getInstance().getUserMobile()
				+ System.currentTimeMillis() + ".jpg");
		cameraFile.getParentFile().mkdirs();
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
	}

	private void select_from_gallery() {
		// Picks from external-storage images; the chosen item's URI returns under
		// REQUEST_CODE_SELECT_FILE.
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	private void submit_change() throws FileNotFoundException {
		// Offline: no request is made, the dialog closes and a toast explains why.
		boolean isConnected = CommonUtils.isNetWorkConnected(this);
		if (!isConnected) {
			if (submit_dialog.isShowing()) {
				submit_dialog.dismiss();
			}
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		} else {
			final String current_nickname = edit_nickname.getText().toString().trim();
			final String current_brand = edit_brand.getText().toString().trim();
			// Nickname and brand must be non-empty after trimming; personal info may be empty.
			if (current_nickname.length() == 0) {
				if (submit_dialog.isShowing()) {
					submit_dialog.dismiss();
				}
				Toast.makeText(this, R.string.nickname_is_null, Toast.LENGTH_SHORT).show();
			} else if (current_brand.length() == 0) {
				if (submit_dialog.isShowing()) {
					submit_dialog.dismiss();
				}
				Toast.makeText(this, R.string.brand_is_null, Toast.LENGTH_SHORT).show();
			} else {
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				// The host comes from HtaApplication.getCurrentUrl and the request always goes
				// over HTTPS.
				String uriPost = "https://" + HtaApplication.getCurrentUrl()
						+ "/sales_server/change_user_info";
				final String current_userinfo = edit_userinfo.getText().toString().trim();
				RequestParams params = new RequestParams();
				params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
				params.put("user_token", HtaApplication.getInstance().getToken());
				params.put("user_nickname", current_nickname);
				params.put("user_brand", current_brand);
				params.put("personal_info", current_userinfo);
				// The photo is attached only when one was picked this session; otherwise the
				// server gets text fields only.
				if (compressFile != null) {
					params.put("user_picture", compressFile);
				}
				asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// The reply is JSON with Code, Data and Message, and Data is itself a JSON
						// string that is parsed a second time.
						String json = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(json);
							int Code = jsonObject.getInt("Code");
							String Data = jsonObject.getString("Data");
							if (Code == 200) {
								JSONObject temp_json = new JSONObject(Data);
								// UserPhoto is read even for text-only edits; if it is missing, a
								// JSONException sends the flow to the error toast below.
								String json_user_photo = temp_json.getString("UserPhoto");
								HtaApplication.getInstance().setUserNick(current_nickname);
								HtaApplication.getInstance().setUserBrand(current_brand);
								HtaApplication.getInstance().setUserInfo(current_userinfo);
								// Photo settings change only when a new photo was sent, so a
								// text-only edit keeps the old photo paths.
								if (compressFile != null) {
									HtaApplication.getInstance().setUserRemotePhoto(json_user_photo);
									HtaApplication.getInstance().setUserLocalPhoto(final_local_filepath);
								}
								if (submit_dialog.isShowing()) {
									submit_dialog.dismiss();
								}
								// RESULT_OK tells the caller that the profile changed.
								setResult(RESULT_OK);
								finish();
							} else {
								// The server's message is URL-encoded and decoded as UTF-8; if
								// decoding fails the raw message is shown.
								String error_msg = jsonObject.getString("Message");
								try {
									error_msg = URLDecoder.decode(error_msg, "utf-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								if (submit_dialog.isShowing()) {
									submit_dialog.dismiss();
								}
								Toast.makeText(EditUserInfo.this, error_msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							// A reply that is not the expected JSON gets the same toast as a
							// network failure.
							e.printStackTrace();
							if (submit_dialog.isShowing()) {
								submit_dialog.dismiss();
							}
							Toast.makeText(getApplicationContext(),
									R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// Network or HTTP errors close the dialog and show a generic toast;
						// nothing in HtaApplication changes.
						if (submit_dialog.isShowing()) {
							submit_dialog.dismiss();
						}
						Toast.makeText(getApplicationContext(),
								R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
