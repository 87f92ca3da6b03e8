/*
 * Loads the signed-in user's announcement list from the server and shows it in a pull-to-refresh
 * list, downloading each announcement's attached images in the background. get_announce_data posts
 * the user's mobile and token, parses each record into a 12-slot string array in announce_info,
 * and starts one thread per record that fills the three image maps keyed by announcement id. A
 * Handler on the main looper ties the threads to the UI: message 0 attaches the adapter and closes
 * the progress dialog, 1 pushes newly stored images into the adapter, and 2 reloads the list.
 * Loads are started from onStart, from pull-to-refresh, and on return from the detail screen.
 */
package com.jalnovo.agent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalnovo.agent.adapter.AnnounceAdapter;
import com.jalnovo.agent.adapter.CarItemAdapter;
import com.jalnovo.applib.utils.CommonUtils;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAnnounce extends Fragment {
	/**
	 * Request code for opening AnnounceDetailActivity; onActivityResult reloads the list with this
	 * code, without the full-refresh messages.
	 */
	public static final int REQUEST_CODE_COMMENT = 20;
	private ListView announce_listview;
	private AnnounceAdapter announce_list_adapter;
	private ProgressDialog announce_progress_dialog;
	private RefreshableView refreshableView;
	private Handler handler = null;

	/**
	 * One String[12] per announcement, in the server's Record order, so a list position indexes it
	 * directly; cleared and refilled on each successful load.
	 */
	private List<String[]> announce_info = new ArrayList<String[]>();
	// 下载线程写入、界面线程读取
	private Map<String, List<Bitmap>> announce_attach_map = new ConcurrentHashMap<String, List<Bitmap>>();
	/**
	 * Full-size decoded bitmaps per announcement id, appended in the same loop step as the
	 * thumbnails in announce_attach_map.
	 */
	private Map<String, List<Bitmap>> announce_attach_map_org = new ConcurrentHashMap<String, List<Bitmap>>();
	/**
	 * Source URLs of the images stored for each id; a download that throws before the bitmaps are
	 * added stores nothing in any of the three lists.
	 */
	private Map<String, List<String>> announce_attach_map_url = new ConcurrentHashMap<String, List<String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance survives configuration changes, so announce_info keeps its data
		// and onStart's isEmpty check skips a second load.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_announce, null);
		announce_listview = (ListView) view.findViewById(R.id.announce_list);
		// A tap opens the detail screen for the announce_info entry at the tapped position.
		announce_listview.setOnItemClickListener(onitemclick);

		refreshableView = (RefreshableView) view
				.findViewById(R.id.refreshable_view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here but set on the ListView only when message 0 arrives after a
		// full load.
		announce_list_adapter = new AnnounceAdapter(getActivity());

		announce_progress_dialog = new ProgressDialog(getActivity());
		announce_progress_dialog.setCanceledOnTouchOutside(false);
		announce_progress_dialog.setMessage(getString(R.string.please_wait));
		// Shown at once; closed by message 0, by the error paths of a load, or when the fragment
		// stops being visible.
		announce_progress_dialog.show();

		// Bound to the main looper so the image threads and the network callbacks can reach the
		// views through messages.
		handler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) { // 列表数据解析完成后显示列表并关闭进度条
					announce_listview.setAdapter(announce_list_adapter);
					if (announce_progress_dialog.isShowing()) {
						announce_progress_dialog.dismiss();
					}
				}
				// Sent by each image thread after it stores its lists, and only during a full
				// refresh.
				if (msg.what == 1) { // 实时更新图片状态
					announce_list_adapter.bitmap_update();
					announce_list_adapter.refresh();
				}
				if (msg.what == 2) { // 刷新当前消息
					// A reload from pull-to-refresh counts as a full refresh, so it also sends
					// messages 0 and 1.
					get_announce_data(true);
				}
			}
		};

		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					// Waits one second, then hands the reload to the handler as message 2;
					// finishRefreshing runs without waiting for the server's answer.
					Thread.sleep(1000);
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				refreshableView.finishRefreshing();
			}
		}, 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can be called before onActivityCreated has built the dialog, hence
		// the null check.
		if (!isVisibleToUser && announce_progress_dialog != null && announce_progress_dialog.isShowing()) { // 确保离开显示区域的时候，进度条消失
			announce_progress_dialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_COMMENT) {
			// A partial load replaces the list data and images but sends no message 0 or 1.
			get_announce_data(false);
			if (announce_progress_dialog.isShowing()) {
				announce_progress_dialog.show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loads only when both mobile and token are set, and only if no announcements are held
		// yet.
		if (HtaApplication.getInstance().getUserMobile() != null
				&& HtaApplication.getInstance().getToken() != null) {
			if (announce_info.isEmpty()) {
				get_announce_data(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private AdapterView.OnItemClickListener onitemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long arg3) {
			Log.e("devuser", "click");
			Intent intent = new Intent(getActivity(),
					AnnounceDetailActivity.class);
			// The whole 12-slot array goes to the detail screen under "single_announce_list".
			String[] temp_announce_item = announce_info
					.get(position);
			Bundle b = new Bundle();
			b.putStringArray("single_announce_list", temp_announce_item);
			intent.putExtras(b);
			startActivityForResult(intent, REQUEST_CODE_COMMENT);
		}
	};

	// 获取公告列表
	private void get_announce_data(final Boolean is_full_refresh) {
		// Without a network only a toast is shown and no request is made.
		if (!CommonUtils.isNetWorkConnected(getActivity())) {
			Toast.makeText(getActivity(), R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost = "https://" + HtaApplication.getCurrentUrl()
				+ "/sales_server/get_announce_list";
		RequestParams params = new RequestParams();

		params.put("user_mobile", HtaApplication.getInstance().getUserMobile()); // user_mobile：用户手机号
		params.put("user_token", HtaApplication.getInstance().getToken()); // user_token：用户令牌

		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {
			// 成功的时候
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A null activity means the fragment is detached, and the response is dropped.
				if (getActivity() == null) { // 已离开界面
					return;
				}
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					// Only Code 200 counts as success; Data is itself a JSON string holding the
					// "Record" array string, so it is parsed twice, and a missing key lands in the
					// JSONException handler.
					int Code = jsonObject.getInt("Code"); // 接收返回结果
					String Data = jsonObject.getString("Data");
					if (Code == 200) { // 正常返回
						JSONObject jsonObjectData = new JSONObject(Data);
						String announce_list_json = jsonObjectData
								.getString("Record");
						JSONArray jarray_announce_list = new JSONArray(
								announce_list_json);
						final int announce_number = jarray_announce_list
								.length();
						announce_list_adapter.setCount(announce_number);

						// Only the list is cleared; the image maps keep entries for ids from
						// earlier loads, and each id's entry is replaced when its new thread
						// finishes.
						announce_info.clear();
						// Read once here for the image threads, which use its width to size
						// thumbnails.
						final Display display = getActivity().getWindowManager()
								.getDefaultDisplay();
						for (int i = 0; i < announce_number; i++) { // 迭代
							JSONObject tempobj = jarray_announce_list
									.getJSONObject(i);
							String announce_id = tempobj
									.getString("AnnounceID");
							String announce_title = tempobj.getString("Title");
							String announce_content = tempobj
									.getString("TextContent");
							String is_attach = tempobj.getString("IsAttach");
							String attach_num = tempobj
									.getString("AttachNum");
							String attach_list = tempobj
									.getString("AttachList");
							String is_like = tempobj.getString("IsLike");
							String like_number = tempobj.getString("LikeNum");
							String comment_number = tempobj
									.getString("CommentNum");
							String create_date = tempobj
									.getString("AnnounceDate");

							// AttachNum and the later LikeNum and CommentNum are parsed as
							// integers before URL decoding.
							final int current_file_num = Integer
									.parseInt(attach_num);
							final String[] attach_array = new String[Integer
									.parseInt(attach_num)];
							final String current_announce_id = announce_id;
							// When IsAttach is 0 the slots stay null; the download loop still runs
							// AttachNum times and each null URL throws inside its try, so nothing
							// is stored for it.
							if (Integer.parseInt(is_attach) != 0) {
								JSONArray jarray_attach_list = new JSONArray(
										attach_list);
								// AttachList is a JSON array of URL strings; fewer than AttachNum
								// entries throws JSONException.
								for (int k = 0; k < Integer.parseInt(attach_num); k++) { // 迭代
									attach_array[k] = jarray_attach_list
											.getString(k);
								}
							}

							// 启动Thread集合，下载当前的全部公告图片
							new Thread() {
								@Override
								public void run() {
									// Lists are filled locally and put into the maps only when
									// complete, so a reader never sees a half-filled list for an
									// id.
									List<Bitmap> picList = new ArrayList<Bitmap>();
									List<Bitmap> picOrgList = new ArrayList<Bitmap>();
									List<String> picList_url = new ArrayList<String>();
									// 缩略图边长为屏幕宽度的 1/3.4
									int mScreenWidth = (int) (display
											.getWidth() / 3.4);
									for (int j = 0; j < current_file_num; j++) { // 迭代
										try {
											URL url = new URL(attach_array[j]);
											HttpURLConnection connect = (HttpURLConnection) url
													.openConnection();
											connect.setRequestMethod("GET");
											InputStream is = connect
													.getInputStream();
											BitmapFactory.Options opts = new BitmapFactory.Options();
											// The full-size bitmap kept in picOrgList is this
											// unscaled decode.
											opts.inSampleSize = 1; // 指定图片的缩放
																	// 1表示不进行缩放
											Bitmap downloaded_bm = BitmapFactory
													.decodeStream(is, null,
															opts);
											// Centre-crops to a square of mScreenWidth; on a 1080
											// px wide display that is 1080 / 3.4 = 317.6, cast to
											// 317 px.
											Bitmap newBitmap_thumb = ThumbnailUtils
													.extractThumbnail(
															downloaded_bm,
															mScreenWidth,
															mScreenWidth);

											picList.add(newBitmap_thumb);
											picOrgList.add(downloaded_bm);
											is.close();
											picList_url.add(attach_array[j]);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									// Each put replaces the id's previous list.
									announce_attach_map
											.put(current_announce_id, picList);
									announce_attach_map_org.put(
											current_announce_id, picOrgList);
									announce_attach_map_url.put(
											current_announce_id, picList_url);

									// A partial load stores images without notifying, so they
									// reach the adapter at its next image update.
									if (is_full_refresh) {
										Message msg = handler.obtainMessage();
										msg.what = 1;
										handler.sendMessage(msg);
									}
								}
							}.start();

							final int current_like_number = Integer
									.parseInt(like_number);
							final int current_comment_number = Integer
									.parseInt(comment_number);
							String like_list = "";
							String comment_list = "";
							// LikeList and CommentList are read only when their counts are above
							// zero, so the keys may be absent for zero counts; otherwise the slot
							// holds an empty string.
							if (current_like_number > 0) {
								like_list = tempobj.getString("LikeList");
							}
							if (current_comment_number > 0) {
								comment_list = tempobj.getString("CommentList");
							}
							try {
								// Every field, the like and comment lists included, is URL-decoded
								// as UTF-8, a charset every Java platform supports.
								announce_id = URLDecoder.decode(announce_id,
										"utf-8");
								announce_title = URLDecoder.decode(
										announce_title, "utf-8");
								announce_content = URLDecoder.decode(
										announce_content, "utf-8");
								is_attach = URLDecoder
										.decode(is_attach, "utf-8"); // 是否有附件
								attach_num = URLDecoder
										.decode(attach_num, "utf-8");
								attach_list = URLDecoder.decode(attach_list,
										"utf-8");
								is_like = URLDecoder.decode(is_like, "utf-8");
								like_number = URLDecoder.decode(like_number,
										"utf-8");
								comment_number = URLDecoder.decode(
										comment_number, "utf-8");
								like_list = URLDecoder
										.decode(like_list, "utf-8");
								comment_list = URLDecoder.decode(comment_list,
										"utf-8");
								create_date = URLDecoder.decode(create_date,
										"utf-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							// 拆分时间
							String current_date = create_date.split(" ")[0];

							// Slot 11 holds only the text of AnnounceDate before its first space;
							// a value with no space is kept whole.
							String[] single_announce = new String[12]; // 构建当前的公告&评论数组
							// 0:id,1:title,2:text,
							// 3:isattach,4:attachnum,5:attachlist
							// 6:islike,7:likenum,8:commentnum,9:like_list,10:comment_list
							// 11:date
							single_announce[0] = announce_id;
							single_announce[1] = announce_title;
							single_announce[2] = announce_content;
							single_announce[3] = is_attach;
							single_announce[4] = attach_num;
							single_announce[5] = attach_list;
							single_announce[6] = is_like;
							single_announce[7] = like_number;
							single_announce[8] = comment_number;
							single_announce[9] = like_list;
							single_announce[10] = comment_list;
							single_announce[11] = current_date;
							announce_info.add(single_announce); // 把当前公告加入到组中

						}
						// The adapter gets the fragment's own list and maps; images stored after
						// this point are picked up through message 1.
						announce_list_adapter.setAnnounceInfo(announce_info);
						announce_list_adapter.setImageMap(announce_attach_map);
						announce_list_adapter
								.setImageMapOrg(announce_attach_map_org);
						announce_list_adapter
								.setImageMapUrl(announce_attach_map_url);
						announce_list_adapter.refresh();
						// Message 0 is sent only on a full refresh; the first one attaches the
						// adapter to the list.
						if (is_full_refresh) {
							Message msg = handler.obtainMessage();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					} else { // 其他
						if (announce_progress_dialog.isShowing()) {
							announce_progress_dialog.dismiss();
						}
						// On any other Code the server's Message is URL-decoded and shown as a
						// toast.
						String error_msg = jsonObject.getString("Message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					// A malformed or incomplete response closes the dialog and shows a generic
					// toast.
					if (announce_progress_dialog.isShowing()) {
						announce_progress_dialog.dismiss();
					}
					Toast.makeText(getActivity(), R.string.interface_has_no_respond,
							Toast.LENGTH_LONG).show();
				}
			}

			// 失败的时候
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed request is ignored once detached, and otherwise closes the dialog and
				// shows the same generic toast.
				if (getActivity() == null) { // 已离开界面
					return;
				}
				if (announce_progress_dialog.isShowing()) {
					announce_progress_dialog.dismiss();
				}
				Toast.makeText(getActivity(), R.string.interface_has_no_respond,
						Toast.LENGTH_LONG).show();
			}

		});

	}

	/**
	 * Sizes a ListView to show every row at once; its adapter must be a CarItemAdapter, and no
	 * adapter leaves it unchanged.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		CarItemAdapter listAdapter = (CarItemAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int count = listAdapter.getCount();
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// Zero specs measure each row at its natural size, unconstrained.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Rows plus one divider between each pair: three rows of 100 px with a 2 px divider give
		// 300 + 2 × 2 = 304 px.
		params.height = totalHeight + (listView.getDividerHeight() * (count - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
}
