/*
 * Shows one announcement passed in as a string array extra: its title, text, like count and
 * likers, comments, and attached pictures that a background thread downloads. Like, add-comment
 * and delete-comment actions go to the server as async POST requests. On a success code, each
 * callback updates the shared lists and posts a message to a Handler built in onCreate. That
 * Handler redraws the like row (what 0), the comment list and count (what 1) or the picture grid
 * (what 2). New comments and deletions start in EditCommentActivity and DeleteCommentDialog, and
 * their results return through onActivityResult, keyed by the two request codes.
 */
package com.jalnovo.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.agent.adapter.AnnounceCommentListAdapter;
import com.jalnovo.agent.adapter.ImageGirdviewAdapter;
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
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceDetailActivity extends Activity {
	
	/**
	 * Custom list and grid types, both of which onCreate looks up from the layout.
	 */
	private MyListView comment_listview;
	private MyGridView grid_view;
	private ImageGirdviewAdapter grid_view_adapter;
	private LinearLayout btn_back,like_linearlayout,comment_linearlayout,like_list_linearlayout;
	private TextView title,content,like_list,like_number,comment_number;
	private ImageView detail_like_default,detail_like_selected,publisher_photo;
	private AnnounceCommentListAdapter comment_list_adapter;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares against them to
	 * tell a new comment from a deletion.
	 */
	public static final int REQUEST_ADD_COMMENT = 21;
	public static final int REQUEST_DELETE_COMMENT = 22;

	/**
	 * One {mobile, name} pair per liker, filled from the like JSON in onCreate.
	 */
	private List<String[]> like_list_array = new ArrayList<String[]>();
	/**
	 * Liker names only; the what-0 handler rebuilds the " , "-joined like text from this list
	 * after each toggle.
	 */
	private List<String> like_name_list = new ArrayList<String>();
	/**
	 * One row per comment: {author mobile, author name, reply-to id, reply-to name, content,
	 * comment id}. The item click, both comment callbacks and the adapter all read this same list.
	 */
	private List<String[]> comment_list_array = new ArrayList<String[]>();

	/**
	 * Local like state, flipped only after the server confirms a like request.
	 */
	private Boolean current_is_like = false;
	/**
	 * Created in onCreate on the UI thread; the download thread and the HTTP callbacks post to it,
	 * so it must exist before either runs.
	 */
	private Handler handler = null;
	/**
	 * Announcement id from index 0 of the extra, sent with every like and comment request.
	 */
	private String array_announce_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_detail);
		
		//set variables
		publisher_photo = (ImageView) findViewById(R.id.publisher_photo);
		title = (TextView) findViewById(R.id.announce_detail_item_title);
		content = (TextView) findViewById(R.id.announce_detail_text_content);
		like_number = (TextView) findViewById(R.id.announce_detail_like_number);
		comment_number = (TextView) findViewById(R.id.announce_detail_comment_number);
		like_list = (TextView) findViewById(R.id.announce_detail_like_list);
		like_list.setText("");
		
		grid_view = (MyGridView) findViewById(R.id.gridview_detail);
		grid_view_adapter = new ImageGirdviewAdapter(AnnounceDetailActivity.this);
		
		detail_like_default = (ImageView) findViewById(R.id.detail_like_default);
		detail_like_selected = (ImageView) findViewById(R.id.detail_like_selected);
		btn_back = (LinearLayout) findViewById(R.id.btn_announce_detail_back);
		btn_back.setOnClickListener(onclicklistener);
		
		comment_listview = (MyListView) findViewById(R.id.announce_detail_comment_list);
		comment_list_adapter = new AnnounceCommentListAdapter(AnnounceDetailActivity.this);
		comment_listview.setOnItemClickListener(onitemclick); 
		
		like_linearlayout = (LinearLayout) findViewById(R.id.announce_list_like_ll);
		comment_linearlayout = (LinearLayout) findViewById(R.id.announce_list_comment_ll);
		
		like_list_linearlayout = (LinearLayout) findViewById(R.id.like_list_linearlayout);
		
		like_linearlayout.setOnClickListener(onclicklistener);  
		comment_linearlayout.setOnClickListener(onclicklistener);
		
		//get message from established announce list
		Bundle b=this.getIntent().getExtras(); 
		// The extra must hold at least 11 strings in this fixed order; a shorter array throws
		// ArrayIndexOutOfBoundsException below.
		String[] announce_info = b.getStringArray("single_announce_list");
		array_announce_id = announce_info[0];
		String array_announce_title = announce_info[1];
		String array_announce_content = announce_info[2];
		String array_is_attach = announce_info[3];
		String array_attach_num = announce_info[4];
		String array_attach_list = announce_info[5];
		String array_is_like = announce_info[6];
		String array_like_number = announce_info[7];
		String array_comment_number = announce_info[8];
		String array_like_list = announce_info[9];
		String array_comment_list = announce_info[10];
		
		// Any value other than "true" or "false" leaves the field at its initial false.
		if(array_is_like.equals("false")){
			current_is_like = false;
		}else if(array_is_like.equals("true")){
			current_is_like = true;
		}
		
		if(current_is_like){
			detail_like_default.setVisibility(View.INVISIBLE);
			detail_like_selected.setVisibility(View.VISIBLE);
		}else{
			detail_like_selected.setVisibility(View.INVISIBLE);
			detail_like_default.setVisibility(View.VISIBLE);
		}
		
		title.setText(array_announce_title);
		content.setText(array_announce_content);
		like_number.setText(array_like_number);
		comment_number.setText(array_comment_number);
		
		// The count must be numeric text or parseInt throws; with zero likes the liker row is
		// hidden from the start.
		if(Integer.parseInt(array_like_number) ==0){
			like_list_linearlayout.setVisibility(View.GONE);
		}
		
		
		// Dispatches on msg.what: 0 toggles the like state, 1 refreshes the comment list, 2
		// installs downloaded pictures.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (msg.what == 0){
					// The current count is read back from the TextView, so the displayed number is
					// the running total the toggle adjusts.
					String current_like_number = like_number.getText().toString().trim();
					String current_like_name_list="";
					int current_like_number_int = Integer.parseInt(current_like_number);
					// Unlike: the count drops by one, and every entry equal to the user's nickname
					// is removed, not just the first.
					if (current_is_like){
						//cancel like
						current_is_like = false;
						current_like_number_int = current_like_number_int -1;
						//delete list
						Iterator<String> iter = like_name_list.iterator();
						while(iter.hasNext()){
							String s = iter.next();
							if(s.equals(HtaApplication.getInstance().getUserNick())){
								iter.remove();
							}
						}
						// Rejoins the names with " , ", so ["Ann", "Bo"] becomes "Ann , Bo"; an
						// empty list leaves the text empty.
						for(int i=0;i<like_name_list.size();i++){
							if(i == 0){
								current_like_name_list = like_name_list.get(i);
							}else{
								current_like_name_list = current_like_name_list+" , "+like_name_list.get(i);
							}
						}
					}else{
						//like
						current_is_like = true;
						current_like_number_int = current_like_number_int +1;
						//add list
						like_name_list.add(HtaApplication.getInstance().getUserNick());
						for(int i=0;i<like_name_list.size();i++){
							if(i == 0){
								current_like_name_list = like_name_list.get(i);
							}else{
								current_like_name_list = current_like_name_list+" , "+like_name_list.get(i);
							}
						}
					}
					
					//set number
					if(current_like_number_int==0){
						like_list_linearlayout.setVisibility(View.GONE);
					}else{
						like_list_linearlayout.setVisibility(View.VISIBLE);
					}
					if(current_is_like){
						detail_like_default.setVisibility(View.INVISIBLE);
						detail_like_selected.setVisibility(View.VISIBLE);
					}else{
						detail_like_selected.setVisibility(View.INVISIBLE);
						detail_like_default.setVisibility(View.VISIBLE);
					}
					current_like_number = String.valueOf(current_like_number_int);
					like_number.setText(current_like_number);
					like_list.setText(current_like_name_list);
				}
				
				if (msg.what == 1){
					// Rebinding the adapter makes the list pick up the count and data the network
					// callback already set.
					comment_listview.setAdapter(comment_list_adapter);
					// The list is resized to its full content height after each change.
					setListViewHeightBasedOnChildren(comment_listview);
					
					comment_number.setText(String.valueOf(comment_list_array.size()));
			    }
				
				if (msg.what == 2){ // 图片列表在界面线程换入，个数随之改为实际下载到的张数
					// Index 0 holds thumbnails and index 1 holds the full decodes, in the same
					// order, as built by the download thread.
					List<Bitmap>[] pic_lists = (List<Bitmap>[]) msg.obj;
					grid_view_adapter.setImageList(pic_lists[0]);
					grid_view_adapter.setImageOrgList(pic_lists[1]);
					grid_view_adapter.setCount(pic_lists[0].size());
					grid_view.setAdapter(grid_view_adapter);
			    }
				
				}
			};
			
		//add grid view
		final int current_file_num = Integer.parseInt(array_attach_num);
		final String[] attach_array = new String[Integer.parseInt(array_attach_num)];
		grid_view_adapter.setCount(current_file_num);
		// The grid is attached now only when attachments are declared; the what-2 message attaches
		// it again once pictures arrive.
		if (current_file_num != 0){
			grid_view.setAdapter(grid_view_adapter);
		}
			
			try {
				// With is_attach equal to 0, the URL array keeps its null slots; each null then
				// throws inside the download loop and is caught there.
				if(Integer.parseInt(array_is_attach) == 0){
					
				}else{
					JSONArray jarray_attach_list = new JSONArray(array_attach_list);
					// Reads exactly attach_num entries; if the JSON array is shorter, getString
					// throws, and the catch leaves the remaining slots null.
					for(int k=0;k<Integer.parseInt(array_attach_num);k++){
						attach_array[k] = jarray_attach_list.getString(k);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// Downloads run off the UI thread, and results come back only through a what-2
			// message, because views may be touched only on the UI thread.
			new Thread(){
				public void run(){
					List<Bitmap> picList = new ArrayList<Bitmap>();
					List<Bitmap> picOrgList = new ArrayList<Bitmap>();
					List<String> picList_url = new ArrayList<String>();
					Bitmap newBitmap_thumb;
					Bitmap downloaded_bm;
					Display display  = getWindowManager().getDefaultDisplay();
					// Thumbnail edge is the display width divided by 3.4 and truncated, e.g. 1080
					// / 3.4 = 317.6, so 317 px square.
					int mScreenWidth = (int) (display.getWidth()/3.4);
					for (int j=0;j<current_file_num;j++){
						try{
							String temp_uri=attach_array[j];
							//check if is picture
							if(temp_uri.contains(".jpg")){
								URL url = new URL(attach_array[j]);
								HttpURLConnection connect= (HttpURLConnection) url.openConnection();  
								connect.setRequestMethod("GET");
								InputStream is = connect.getInputStream();
								
								//set option
								BitmapFactory.Options opts = new BitmapFactory.Options();
								// A sample size of 1 decodes at full resolution; this full bitmap
								// goes to the second list.
								opts.inSampleSize = 1;
								downloaded_bm = BitmapFactory.decodeStream(is, null, opts);
								
								// extractThumbnail center-crops and scales to the square size
								// computed above.
								newBitmap_thumb = ThumbnailUtils.extractThumbnail(downloaded_bm, mScreenWidth,mScreenWidth);  								
								picList.add(newBitmap_thumb);
								picOrgList.add(downloaded_bm);
								is.close();
								connect.disconnect();
							}
							//collect file urls
							picList_url.add(attach_array[j]);
							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					Message msg = handler.obtainMessage();
					msg.what = 2;
					// Both lists travel together in a single array so the handler can install them
					// in one step.
					msg.obj = new List[] {picList, picOrgList};
					handler.sendMessage(msg);
				}  
			}.start();
			
				
		//add like list
		try {
			// Each liker object needs LikeMobile and LikeName fields; a missing field or a bad
			// array throws and skips the rest of the like list.
			JSONArray jarray_like_list = new JSONArray(array_like_list);
			int like_number = jarray_like_list.length();
			
			String like_list_show = "";
			for (int i=0;i<like_number;i++){
				JSONObject tempobj = jarray_like_list.getJSONObject(i);
				String like_mobile = tempobj.getString("LikeMobile");
				String like_name = tempobj.getString("LikeName");
				try {
					// Names and mobiles arrive URL-encoded as UTF-8 and are decoded before
					// display.
					like_mobile = URLDecoder.decode(like_mobile,"utf-8");
					like_name = URLDecoder.decode(like_name,"utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String[] single_liker={like_mobile,like_name};
				like_list_array.add(single_liker);
				
				like_name_list.add(single_liker[1]);
				// The first name starts the text, and later ones are appended after " , ".
				if(i==0){
					like_list_show = single_liker[1];
				}else{
					like_list_show = like_list_show +" , "+ single_liker[1];
				}
				
			}
			like_list.setText(like_list_show);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//add comment list
		try {
			// Each comment object needs all six fields read below; a missing one throws and skips
			// the remaining comments and the list setup.
			JSONArray jarray_comment_list = new JSONArray(array_comment_list);
			int comment_number = jarray_comment_list.length();
			// The adapter count is set from the JSON length before the rows are built.
			comment_list_adapter.setCount(comment_number);
			
			for (int i=0;i<comment_number;i++){
				JSONObject tempobj = jarray_comment_list.getJSONObject(i);
				String commenter_mobile = tempobj.getString("FromID");
				String commenter_name = tempobj.getString("FromName");
				String to_id = tempobj.getString("ToID");
				String to_name = tempobj.getString("ToName");
				String comment_content = tempobj.getString("ReplyContent");
				String comment_id = tempobj.getString("CommentID");
				
				try {
					// Names and content are URL-decoded; the mobile and id fields are used as
					// sent.
					commenter_name = URLDecoder.decode(commenter_name,"utf-8");
					to_name = URLDecoder.decode(to_name,"utf-8");
					comment_content = URLDecoder.decode(comment_content,"utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Field order here fixes the row layout that the item click and the delete
				// matching rely on.
				String[] single_comment={commenter_mobile,commenter_name,to_id,to_name,comment_content,comment_id};
				comment_list_array.add(single_comment);
				
			}
			comment_list_adapter.setAnnounceCommentInfo(comment_list_array);
			comment_listview.setAdapter(comment_list_adapter);
			setListViewHeightBasedOnChildren(comment_listview);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results come only from EditCommentActivity for a new comment or from DeleteCommentDialog
		// for a deletion; any non-OK result is ignored.
		if (requestCode == REQUEST_ADD_COMMENT && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String current_comment = bundle.getString("comment_content");
			String current_reply_name = bundle.getString("reply_name");
			String current_reply_mobile = bundle.getString("reply_mobile");
			// The string "null" marks a top-level comment, which is sent to the server as reply id
			// "0".
			if(current_reply_mobile.equals("null")){
				current_reply_mobile = "0";
			}
			set_comment(current_comment,current_reply_mobile,current_reply_name);
		}
		
		if (requestCode == REQUEST_DELETE_COMMENT && resultCode == RESULT_OK) {
			Bundle b_selected_comment = data.getExtras();
			String selected_comment_id = b_selected_comment.getString("comment_id");
			delete_comment(selected_comment_id);
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // Moves focus to the publisher photo each time the screen resumes.
	    this.publisher_photo.setFocusable(true);
	    this.publisher_photo.setFocusableInTouchMode(true);
	    this.publisher_photo.requestFocus();
	}
	
	@Override
	    public void onBackPressed() {
	        setResult(RESULT_OK); // 须在结束界面之前设置
	        super.onBackPressed();
	        finish();
	    }
	
	//listener
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves the back button, the like area and the comment area, told apart
			// by view id.
			switch (v.getId()) {
			case R.id.btn_announce_detail_back:
				setResult(RESULT_OK);
				finish();
				break;
			
			case R.id.announce_list_like_ll:
				set_like();
				break;
			case R.id.announce_list_comment_ll:
				// pop enter comment block
				Intent intent = new Intent(AnnounceDetailActivity.this,EditCommentActivity.class);
		    	Bundle b=new Bundle();
		    	b.putString("reply_name", "null");
				b.putString("reply_mobile", "null");
				intent.putExtras(b);
		    	startActivityForResult(intent,REQUEST_ADD_COMMENT);
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener onitemclick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//own comment: offer deletion, otherwise reply to its author
			String[] temp_comment_item = comment_list_array.get(position);
			String item_user_mobile = temp_comment_item[0];
			String item_user_nick = temp_comment_item[1];
			String item_comment_id = temp_comment_item[5];
			
			// Matching is by mobile number against the logged-in user's mobile: own comments open
			// the delete dialog, others open a reply to that author.
			if(HtaApplication.getInstance().getUserMobile().equals(item_user_mobile)){
				Intent intent = new Intent(AnnounceDetailActivity.this,DeleteCommentDialog.class);
		    	Bundle b=new Bundle();
		    	b.putString("comment_id", item_comment_id);
		    	intent.putExtras(b);
		    	startActivityForResult(intent,REQUEST_DELETE_COMMENT);
			}else{
				Intent intent = new Intent(AnnounceDetailActivity.this,EditCommentActivity.class);
		    	Bundle b=new Bundle();
				b.putString("reply_name", item_user_nick);
				b.putString("reply_mobile", item_user_mobile);
				intent.putExtras(b);
		    	startActivityForResult(intent,REQUEST_ADD_COMMENT);
			}
		}
	};
	
	/**
	 * Sends a toggle request for this announcement. The response carries no new count, so on code
	 * 200 the what-0 handler flips the like locally.
	 */
	private void set_like(){
		//check network connection
		if (!CommonUtils.isNetWorkConnected(AnnounceDetailActivity.this)){
			Toast.makeText(AnnounceDetailActivity.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}
		else{
			AsyncHttpClient asyncClient=new AsyncHttpClient();  
			String uriPost ="https://"+HtaApplication.getCurrentUrl()+"/sales_server/set_like";
			 //set parameters
			RequestParams params = new RequestParams();
			params.put("user_mobile",HtaApplication.getInstance().getUserMobile());
			params.put("user_token",HtaApplication.getInstance().getToken());
			params.put("announce_id",array_announce_id);
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String json = new String(responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					// Any other code shows the server's URL-decoded Message field; a malformed
					// body is only logged.
					if(Code == 200){
						Message msg = AnnounceDetailActivity.this.handler.obtainMessage();
						msg.what = 0;
						AnnounceDetailActivity.this.handler.sendMessage(msg);
					}
					else{
						String error_msg = jsonObject.getString("Message");
						// decode
						try {
							error_msg = URLDecoder.decode(error_msg,"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(AnnounceDetailActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Transport failures and non-2xx responses show a generic no-response toast.
				Toast.makeText(AnnounceDetailActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				
			}
		});
		}
	}
	
	/**
	 * Posts a comment, or a reply when reply_user_id is not "0". On success it appends the comment
	 * locally, using the server-assigned id so that a later delete can match it.
	 */
	private void set_comment(String comment_content,String reply_user_id,String reply_user_name){
		//check network connection
		if (!CommonUtils.isNetWorkConnected(AnnounceDetailActivity.this)){
			Toast.makeText(AnnounceDetailActivity.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}
		else{
			AsyncHttpClient asyncClient=new AsyncHttpClient();  
			String uriPost ="https://"+HtaApplication.getCurrentUrl()+"/sales_server/set_comment";
			 //set parameters
			RequestParams params = new RequestParams();
			params.put("user_mobile",HtaApplication.getInstance().getUserMobile());
			params.put("user_token",HtaApplication.getInstance().getToken());
			params.put("announcement_id",array_announce_id);
			params.put("reply_user_id",reply_user_id);
			params.put("comment_content",comment_content);
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String json = new String(responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					// Data is read before Code is checked, so any response lacking it, success or
					// not, goes to the JSONException catch with no toast.
					String Data = jsonObject.getString("Data");
					if(Code == 200){
						JSONObject jsonObject_inner = new JSONObject(Data);
						String inserted_comment_id = jsonObject_inner.getString("CommentID");
						
						// build new comment array
						String[] add_comment={HtaApplication.getInstance().getUserMobile(),HtaApplication.getInstance().getUserNick(),reply_user_id,reply_user_name,comment_content,inserted_comment_id};
						comment_list_array.add(add_comment);
						int current_lenth = comment_list_array.size();
						// The count and data are set on the adapter here; the what-1 message then
						// rebinds and resizes the list on the UI thread.
						comment_list_adapter.setCount(current_lenth);
						comment_list_adapter.setAnnounceCommentInfo(comment_list_array);
						Message msg = AnnounceDetailActivity.this.handler.obtainMessage();
						msg.what = 1;
						AnnounceDetailActivity.this.handler.sendMessage(msg);
					}
					else{
						String error_msg = jsonObject.getString("Message");
						// decode
						try {
							error_msg = URLDecoder.decode(error_msg,"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(AnnounceDetailActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(AnnounceDetailActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				
			}
		});
		}
	}

	/**
	 * Deletes a comment by id on the server, then drops the matching rows locally.
	 */
	private void delete_comment(String comment_id){
		//check network connection
		if (!CommonUtils.isNetWorkConnected(AnnounceDetailActivity.this)){
			Toast.makeText(AnnounceDetailActivity.this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
		}
		else{
			AsyncHttpClient asyncClient=new AsyncHttpClient();  
			String uriPost ="https://"+HtaApplication.getCurrentUrl()+"/sales_server/delete_comment";
			 //set parameters
			RequestParams params = new RequestParams();
			params.put("user_mobile",HtaApplication.getInstance().getUserMobile());
			params.put("user_token",HtaApplication.getInstance().getToken());
			params.put("comment_id",comment_id);
			
			asyncClient.post(uriPost, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String json = new String(responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					// The value is discarded, but a response without Data throws here and skips
					// both the local removal and the error toast.
					jsonObject.getString("Data");
					if(Code == 200){
						// Removes every row whose id equals comment_id, using the iterator so the
						// list can shrink during the walk.
						Iterator<String[]> iter = comment_list_array.iterator();
						while(iter.hasNext()){
							String[] comment_item = iter.next();
							if(comment_item[5].equals(comment_id)){
								iter.remove();
							}
						}

						// After removal the adapter count shrinks to match, e.g. 4 comments minus
						// 1 gives 3, and what 1 updates the comment count text.
						int current_lenth = comment_list_array.size();
						comment_list_adapter.setCount(current_lenth);
						comment_list_adapter.setAnnounceCommentInfo(comment_list_array);
						Message msg = AnnounceDetailActivity.this.handler.obtainMessage();
						msg.what = 1;
						AnnounceDetailActivity.this.handler.sendMessage(msg);
					}
					else{
						String error_msg = jsonObject.getString("Message");
						// decode
						try {
							error_msg = URLDecoder.decode(error_msg,"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Toast.makeText(AnnounceDetailActivity.this, error_msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(AnnounceDetailActivity.this, R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				
			}
		});
		}
	}
	
	@SuppressLint("NewApi")
	public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
		AnnounceCommentListAdapter listAdapter = (AnnounceCommentListAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listView.setAdapter(comment_list_adapter);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeightAndState(); // 统计所有子项的总高度
        }
 
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus dividers between them: for example, three 100 px rows with a 2 px divider give
        // 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
 
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度       
        listView.setLayoutParams(params);
    }
}
