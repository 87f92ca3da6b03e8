/*
 * Shows the user's photo, nickname and share code. The photo source is the stored local path if it
 * is non-empty, otherwise the remote URL. The activity first tries to decode that source as a
 * file. If any decoding step throws, it downloads the remote image, shows it as a 100x100
 * thumbnail and writes it as a JPEG under downloadPhotos on external storage. It then stores that
 * file's path as the local photo.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;

public class MySharecodeActivity extends Activity
{
	private ImageView user_photo;
	private TextView user_nickname;
	private TextView user_sharecode;
	private LinearLayout btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_code);
		
		user_photo = (ImageView) findViewById(R.id.sharecode_user_photo);
		user_nickname = (TextView) findViewById(R.id.usernick_sharecode);
		user_sharecode = (TextView) findViewById(R.id.code_sharecode);
		btn_back = (LinearLayout) findViewById(R.id.btn_sharecode_back);
		btn_back.setOnClickListener(onclicklistener);
		String current_local_photo = HtaApplication.getInstance().getUserLocalPhoto();
		String current_remote_photo = HtaApplication.getInstance().getUserRemotePhoto();
		String final_photo_url;
		// An empty stored local path counts as absent.
		if (null !=current_local_photo && !current_local_photo.equals(""))
		{
			final_photo_url = current_local_photo;
		}
		else
		{
			final_photo_url = current_remote_photo;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds inSampleSize down to a power of two, so 10 acts as 8: a 4000x3000
		// file decodes as 500x375 before the 800x800 thumbnail.
		options.inSampleSize = 10;
		
		try
		{
			// A missing or unreadable file makes decodeFile return null; extractThumbnail then
			// returns null and recycle throws, which sends control to the catch below.
			Bitmap current_photo_bitmap = BitmapFactory.decodeFile(final_photo_url,options);
			Bitmap current_photo_bitmap_thumb = ThumbnailUtils.extractThumbnail(current_photo_bitmap, 800, 800);
			user_photo.setImageBitmap(current_photo_bitmap_thumb);
			// The full decoded bitmap is released once its thumbnail is set.
			current_photo_bitmap.recycle();
		}
		catch (Exception e1)
		{
			// no usable local photo: download the remote one and cache it on external storage
			if (!CommonUtils.isNetWorkConnected(this))
			{
				Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Path is built here so the download callback can use it.
				String downloadFilePath = Environment.getExternalStorageDirectory().toString() + "/downloadPhotos";
				AsyncHttpClient asyncClient = new AsyncHttpClient();
				// The download always uses the remote URL, not final_photo_url.
				asyncClient.get(current_remote_photo, new BinaryHttpResponseHandler()
				{

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error)
					{
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData)
					{
						
						Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length); 
						Bitmap bmp_thumb = ThumbnailUtils.extractThumbnail(bmp, 100, 100);
						user_photo.setImageBitmap(bmp_thumb);
						// The name joins the user's mobile and the current milliseconds, so each
						// download gets a new file.
						File file = new File(downloadFilePath, HtaApplication.getInstance().getUserMobile()+System.currentTimeMillis()+".jpg");
						Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;  
						int quality = 100;
						try
						{
							if (file.exists())
							{
								file.delete();
							}
							// Creates the downloadPhotos directory if it is missing, before
							// writing.
							file.getParentFile().mkdirs();
							file.createNewFile(); 
							OutputStream stream = new FileOutputStream(file);
							// Saves the full decoded bitmap, not the thumbnail, as a JPEG at
							// quality 100.
							bmp.compress(format, quality, stream);
							stream.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						
						
						// With this path stored, the next visit decodes the cached file instead of
						// downloading.
						HtaApplication.getInstance().setUserLocalPhoto(file.getPath());
						
						
					}
				});
			}	
		}
		
		
		// Nickname and share code are set from the singleton whatever happened with the photo.
		user_nickname.setText( HtaApplication.getInstance().getUserNick() );
		user_sharecode.setText( HtaApplication.getInstance().getUserShareCode() );
	}
	
	private View.OnClickListener onclicklistener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			
			switch(v.getId())
			{
			case R.id.btn_sharecode_back:
				finish();
				break;
			default:
				break;
			}
		}
		
	};
}
