/*
 * List adapter for announcements: each row is a String[] whose fields fill text views, a like
 * indicator and a grid of attached images. Caller-supplied maps, keyed by announcement id, provide
 * the thumbnail bitmaps, the original-size bitmaps and the image URLs for that grid. getView
 * builds a fresh ImageGirdviewAdapter for every row it binds and keeps it, with the row's holder,
 * in fields, so bitmap_update and refresh act on the most recently bound row. The row count comes
 * from setCount, not from the list size.
 */
package com.jalnovo.agent.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovo.agent.AnnounceDetailActivity;
import com.jalnovo.agent.MyGridView;
import com.jalnovo.agent.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnounceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Number of rows shown; getView looks up every position below this in announce_info, so it
	 * must not exceed that list's size.
	 */
	private int count = 0;
	//Gridview中适配每一个Image的适配器
	private ImageGirdviewAdapter grid_view_adapter;
	
	public static final int REQUEST_CODE_COMMENT = 20;
	
	/*公告列表信息*/
	private List<String[]> announce_info = new ArrayList<String[]>();
	
	/*公告图片信息，以公告id作为key*/
	private Map<String, List<Bitmap>> announce_attach_map = new HashMap<String, List<Bitmap>>();
	private Map<String, List<Bitmap>> announce_attach_map_org = new HashMap<String, List<Bitmap>>();
	private Map<String, List<String>> announce_attach_map_url = new HashMap<String, List<String>>();
	
	/**
	 * Holder of the last row bound by getView, kept as a field so bitmap_update can reach its
	 * grid.
	 */
	private ViewHolder holder = null;
	public AnnounceAdapter(Context context) {
      mContext = context;
      mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Refreshes the grid adapter of the last bound row and reattaches it, so that grid redraws
	 * with newly loaded bitmaps.
	 */
	public void bitmap_update(){
		if(grid_view_adapter != null){
			grid_view_adapter.refresh();
			holder.grid_view.setAdapter(grid_view_adapter);
		}
	}
	
	/**
	 * The setters store the caller's map or list reference without copying, so later changes the
	 * caller makes are seen on the next getView without calling the setter again.
	 */
	public void setImageMap(Map<String, List<Bitmap>> map){
		announce_attach_map = map;
	}
	public void setImageMapOrg(Map<String, List<Bitmap>> map){
		announce_attach_map_org = map;
	}
	
	/*刷新列表显示*/
	public void refresh(){
		// Also refreshes the grid adapter kept from the last getView call, if there has been one.
		notifyDataSetChanged();
		if(grid_view_adapter != null){
			grid_view_adapter.refresh();
		}
	}
	
	/*设置公告列表信息*/
	public void setAnnounceInfo(List<String[]> list_info){
		announce_info = list_info;
	}
	
	public void setImageMapUrl(Map<String, List<String>> url){
		announce_attach_map_url = url;
	}
	
	public void setCount(int listcount){
		count = listcount;
	}
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new grid adapter on each call, so image state never carries over from a recycled row.
		grid_view_adapter = new ImageGirdviewAdapter(mContext);
		if (convertView == null) {
			holder = new ViewHolder();  
			convertView = mInflater.inflate(R.layout.announcement_list_item, null);
			
			holder.content = (TextView)convertView.findViewById(R.id.announce_text_content);
			holder.like_number = (TextView)convertView.findViewById(R.id.announce_like_number);
			holder.comment_number = (TextView)convertView.findViewById(R.id.announce_comment_number);
			holder.announce_date = (TextView)convertView.findViewById(R.id.announce_date);
			holder.like_default = (ImageView)convertView.findViewById(R.id.announce_list_like_default);
			holder.like_selected = (ImageView)convertView.findViewById(R.id.announce_list_like_selected);
			holder.grid_view = (MyGridView)convertView.findViewById(R.id.gridview_announce_list);
			// The grid is made non-clickable, unpressed and disabled, so it does not react to
			// touches itself.
			holder.grid_view.setClickable(false);  
			holder.grid_view.setPressed(false);  
			holder.grid_view.setEnabled(false);
			holder.announce_list_item = (LinearLayout)convertView.findViewById(R.id.announce_list_item);
			holder.header = (LinearLayout)convertView.findViewById(R.id.linearlayout_announce_header);
			holder.text_content = (LinearLayout)convertView.findViewById(R.id.linearlayout_text_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Fields used here: 0 id, 2 text, 4 image count, 6 like flag, 7 like count, 8 comment
		// count, 11 date.
		String [] temp_array = announce_info.get(position);
		holder.content.setText(temp_array[2]);
		holder.like_number.setText(temp_array[7]);
		holder.comment_number.setText(temp_array[8]);
		holder.announce_date.setText(temp_array[11]);
		
		// The count from field 4 is a default. It is overwritten below with the bitmap list size
		// when the bitmap map has an entry for this id; for example, field 4 "3" with two loaded
		// bitmaps gives a grid of 2.
		grid_view_adapter.setCount(Integer.parseInt(temp_array[4]));
		
		/*当前公告是否已点赞*/
		String is_like = temp_array[6];
		Boolean current_is_like = false;
		// Only the exact string "true" marks the row liked; any other value shows the default
		// icon.
		if(is_like.equals("false")){
			current_is_like = false;
		}else if(is_like.equals("true")){
			current_is_like = true;
		}
		
		if(current_is_like){
			holder.like_default.setVisibility(View.INVISIBLE);
			holder.like_selected.setVisibility(View.VISIBLE);
		}else{
			holder.like_selected.setVisibility(View.INVISIBLE);
			holder.like_default.setVisibility(View.VISIBLE);
		}
		
		
		/*获取当前公告id所对应的图片列表*/
		String current_announce_id = temp_array[0];
		// Keys are compared with equals against the row id, so at most one entry matches. With no
		// match the grid keeps the field-4 count and gets no bitmap list.
		for (Map.Entry<String, List<Bitmap>> entry : announce_attach_map.entrySet()) {
			if(entry.getKey().equals(current_announce_id)){
				List<Bitmap> current_list = entry.getValue();
				int list_lenth = current_list.size();
				grid_view_adapter.setCount(list_lenth);
				grid_view_adapter.setImageList(entry.getValue());
				
			}
		}
		
		/*获取当前公告id所对应的图片列表*/
		for (Map.Entry<String, List<Bitmap>> entry : announce_attach_map_org.entrySet()) {
			if(entry.getKey().equals(current_announce_id)){
				grid_view_adapter.setImageOrgList(entry.getValue());
			}
		}
		
		/*获取当前公告id所对应的图片文件url列表*/
		for (Map.Entry<String, List<String>> entry : announce_attach_map_url.entrySet()) {
			if(entry.getKey().equals(current_announce_id)){
				grid_view_adapter.setImageUrl(entry.getValue());
				
			}
		}
		
		holder.grid_view.setAdapter(grid_view_adapter);
		// The row position is stored as a tag on these tappable areas so a click handler can find
		// the row again.
		holder.header.setTag(position);
		holder.text_content.setTag(position);
		return convertView;
	}
		
	private final class ViewHolder{
		public TextView content;
		public TextView like_number;
		public TextView comment_number;
		public TextView announce_date;
		public ImageView like_default;
		public ImageView like_selected;
		public MyGridView grid_view;
		public LinearLayout announce_list_item;
		public LinearLayout header;
		public LinearLayout text_content;
	}
	
	/**
	 * Reads the position tag set in getView and opens AnnounceDetailActivity with the whole row
	 * array under "single_announce_list".
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.announce_list_item:
			case R.id.linearlayout_announce_header:
			case R.id.linearlayout_text_content:
				int current_position = (Integer) v.getTag();
				Intent intent = new Intent(mContext, AnnounceDetailActivity.class);
				
				String [] temp_announce_item = announce_info.get(current_position);
				Bundle b = new Bundle();
				b.putStringArray("single_announce_list", temp_announce_item);
				intent.putExtras(b);
				
				mContext.startActivity(intent);
				break;
				
			default:
				break;
			}
		}
	};
}
