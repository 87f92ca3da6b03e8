/*
 * Shows the installed version name and asks the sales server for the newest one. onCreate reads
 * versionName, parses it as a float, builds a main-looper Handler and only then calls
 * check_version. The async POST sends the mobile, the token and the float version. On Code 200 the
 * callback stores NewestVersion and DownloadUrl in fields and sends message 1 if the newest is
 * strictly greater, else message 2. The Handler then updates the text and reveals the download
 * button. Other codes show the URL-decoded Message as a toast, and a failed request shows a
 * no-response toast.
 */
package com.jalnovo.agent.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.agent.R;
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

/**
 * Sends the installed version to handle_android_version; the reply's Data carries NewestVersion
 * and DownloadUrl. A newer version shows a button that opens DownloadUrl.
 */
public class VersionUpdateActivity extends Activity {
	private LinearLayout btn_back;
	private TextView text_current_version;
	private TextView text_update_info;
	private Button btn_download;
	private Float current_version;
	private String newest_version = "";
	private String download_url = "";
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_update);
		text_current_version = (TextView) findViewById(R.id.text_version_update_current);
		text_update_info = (TextView) findViewById(R.id.text_version_update_info);
		btn_download = (Button) findViewById(R.id.btn_version_update_download);
		btn_back = (LinearLayout) findViewById(R.id.btn_version_update_back);
		btn_download.setOnClickListener(onclicklistener);
		btn_back.setOnClickListener(onclicklistener);

		String curVersion = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Versions are compared as floats, so versionName must be a decimal number such as 1.2;
		// otherwise parseFloat throws NumberFormatException.
		current_version = Float.parseFloat(curVersion);
		text_current_version.setText("当前版本V" + curVersion);

		// Message 1 shows the newer version and the download button, and message 2 reports that
		// the app is current; any other code does nothing.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					text_update_info.setText("发现新版本V" + newest_version);
					btn_download.setVisibility(View.VISIBLE);
				} else if (msg.what == 2) {
					text_update_info.setText("已是最新版本");
				}
			}
		};

		// Called after handler is assigned, because the reply callback sends messages through it.
		check_version();
	}

	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_version_update_back:
				finish();
				break;
			case R.id.btn_version_update_download:
				// download_url stays empty until a Code 200 reply sets it, and the button is shown
				// only for a newer version.
				Intent intent_download = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
				startActivity(intent_download);
				break;
			}
		}
	};

	/* 上传当前版本号并获取最新版本 */
	private void check_version() {
		// Without a connected network only a toast is shown and no request is made.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		} else {
			AsyncHttpClient asyncClient = new AsyncHttpClient();
			String uriPost = "https://" + HtaApplication.getCurrentUrl() + "/sales_server/handle_android_version";

			RequestParams params = new RequestParams();
			params.put("user_mobile", HtaApplication.getInstance().getUserMobile());
			params.put("user_token", HtaApplication.getInstance().getToken());
			// Sent as the parsed float, not as the versionName text.
			params.put("user_android_version", current_version);

			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Decoded with the platform default charset.
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);
						int Code = jsonObject.getInt("Code");
						String Data = jsonObject.getString("Data");
						if (Code == 200) {
							// Data is read as text and parsed again as a JSON object holding
							// NewestVersion and DownloadUrl.
							JSONObject jsonObjectData = new JSONObject(Data);
							newest_version = jsonObjectData.getString("NewestVersion");
							download_url = jsonObjectData.getString("DownloadUrl");
							Message msg = handler.obtainMessage();
							// The comparison is strictly greater, so an equal version gives
							// message 2. For example, current 1.2 and newest "1.3" give 1.3 > 1.2,
							// which is message 1.
							if (Float.parseFloat(newest_version) > current_version) {
								msg.what = 1;
							} else {
								msg.what = 2;
							}
							handler.sendMessage(msg);
						} else {
							// The server's Message arrives URL-encoded and is decoded as UTF-8
							// before the toast; if that encoding is unsupported, the raw text is
							// shown.
							String error_msg = jsonObject.getString("Message");
							try {
								error_msg = URLDecoder.decode(error_msg, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Toast.makeText(VersionUpdateActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A reply that is not the expected JSON is only logged, and the update
						// text stays as it was.
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// Every HTTP failure, whatever its status, gives the same no-response toast.
					Toast.makeText(getApplicationContext(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
