/*
 * Lists sales ranking rows, each showing a rank and an amount in yuan. Rows come from setRankInfo
 * and the row count from setCount. getView fills a recycled or newly inflated row from that
 * position's String array.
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

public class RankListAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private int count = 0;
	
	private List<String[]> rank_info = new ArrayList<String[]>();
	
	public void setRankInfo(List<String[]> list_info){
		this.rank_info = list_info;
	}
	/**
	 * The count must not exceed the ranking list's size, or getView's get(position) throws
	 * IndexOutOfBoundsException. Neither setter notifies the list.
	 */
	public void setCount(int listcount){
		this.count = listcount;
	}
	
	public RankListAdapter(Context context){
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.rank_list_item, null);
			holder.rank_rank = (TextView)convertView.findViewById(R.id.rank_item_rank);
			holder.rank_money = (TextView)convertView.findViewById(R.id.rank_item_money);		
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads [2] as the rank and [1] as the amount: a row {"a", "1200", "3"} shows "销售第3名： "
		// and "1200元".
		String[] temp_array = rank_info.get(position);
		holder.rank_rank.setText("销售第"+temp_array[2]+"名： ");
		holder.rank_money.setText(temp_array[1] + "元");
		return convertView;
	}

	private final class ViewHolder{
		public TextView rank_rank;
		public TextView rank_money;
	}
}
