/*
 * Renders announcement comments, one String[] per row, as a title line naming the author and an
 * optional reply target, followed by the comment text. As with the other list adapters, the row
 * count is set by setCount rather than taken from the list size.
 */
package com.jalnovo.agent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovo.agent.R;

import java.util.ArrayList;
import java.util.List;

public class AnnounceCommentListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Every position below this is read from announce_comment_info, so it must not exceed that
	 * list's size.
	 */
	private int count = 0;

	private List<String[]> announce_comment_info = new ArrayList<String[]>();
	public AnnounceCommentListAdapter(Context context) {
      mContext = context;
      mInflater = LayoutInflater.from(mContext);
	}
	
	/*设置公告评论列表信息*/
	public void setAnnounceCommentInfo(List<String[]> list_info){
		announce_comment_info = list_info;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();  
			convertView = mInflater.inflate(R.layout.comment_item, null);
			
			holder.content = (TextView)convertView.findViewById(R.id.comment_item_content);
			holder.comment_title = (TextView)convertView.findViewById(R.id.comment_item_title);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Fields used: 1 author, 3 reply target, 4 comment text.
		String [] temp_array = announce_comment_info.get(position);
		String comment_from_name = temp_array[1];
		String comment_to_name = temp_array[3];
		String comment_content = temp_array[4];
		
		String final_comment = null;
		// The target is the literal text "null" for a top-level comment, giving "A: "; otherwise
		// author A replying to B gives "A 回复 B : ".
		if(comment_to_name.equals("null")){
			final_comment = comment_from_name + ": ";
		}else{
			final_comment = comment_from_name + " 回复 " + comment_to_name + " : ";
		}
		holder.comment_title.setText(final_comment);
		holder.content.setText(comment_content);
		
		return convertView;
	}
		
	private final class ViewHolder{
		public TextView content;
		public TextView comment_title;
	}
}
