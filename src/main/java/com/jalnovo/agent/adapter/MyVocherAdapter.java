/*
 * Lists vouchers with a title, an amount in yuan, an expiry line and a background-and-stamp style
 * that depends on the status code. Rows come from setVocherInfo and the row count from setCount.
 * getView binds each row's String array, hiding every overlay first and then showing the ones for
 * that status.
 */
package com.jalnovo.agent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovo.agent.R;

import java.util.ArrayList;
import java.util.List;

public class MyVocherAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private int count = 0;
	
	private List<String[]> vocher_info = new ArrayList<String[]>();
	
	public void setVocherInfo(List<String[]> list_info){
		this.vocher_info = list_info;
	}
	/**
	 * The count must not exceed the voucher list's size, and neither setter notifies the list.
	 */
	public void setCount(int listcount){
		this.count = listcount;
	}
	
	public MyVocherAdapter(Context context){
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
			convertView = mInflater.inflate(R.layout.vocher_item, null);
			holder.vocher_title = (TextView)convertView.findViewById(R.id.vocher_title);
			holder.vocher_amount = (TextView)convertView.findViewById(R.id.vocher_amount);			
			holder.vocher_expire = (TextView)convertView.findViewById(R.id.vocher_expire);
			holder.vocher_red_background = (ImageView)convertView.findViewById(R.id.vocher_background_red);
			holder.vocher_gray_background = (ImageView)convertView.findViewById(R.id.vocher_background_gray);
			holder.vocher_flag_expried = (ImageView)convertView.findViewById(R.id.vocher_flag_expire);
			holder.vocher_flag_issued = (ImageView)convertView.findViewById(R.id.vocher_flag_issued);
			holder.vocher_flag_used = (ImageView)convertView.findViewById(R.id.vocher_flag_used);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Row layout: [0] title (shown in parentheses), [1] amount, [2] status code as an integer
		// string, [3] expiry date.
		String[] temp_array = vocher_info.get(position);
		String status = temp_array[2];
		holder.vocher_title.setText("("+temp_array[0]+")");
		holder.vocher_amount.setText(temp_array[1]+"元");
		// The check passes when the date is the all-zero date "0000-00-00", or a trailing part of
		// it such as "00-00". Such vouchers show the no-expiry text instead of a date.
		if("0000-00-00".endsWith(temp_array[3])){
			holder.vocher_expire.setText("无使用期限");
		}else{
			holder.vocher_expire.setText("有效期至："+temp_array[3]);	
		}
		int current_status = Integer.parseInt(status);
		// All five overlays are hidden first, because a recycled row still shows the previous
		// voucher's overlays.
		holder.vocher_red_background.setVisibility(View.GONE);
		holder.vocher_gray_background.setVisibility(View.GONE);
		holder.vocher_flag_used.setVisibility(View.GONE);
		holder.vocher_flag_expried.setVisibility(View.GONE);
		holder.vocher_flag_issued.setVisibility(View.GONE);
		// Status 0 shows the red background only. Statuses 1, 2 and 3 show the gray background
		// plus the used, expired or issued stamp. Any other code leaves every overlay hidden.
		switch(current_status){
		case 0:
			holder.vocher_red_background.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.vocher_gray_background.setVisibility(View.VISIBLE);
			holder.vocher_flag_used.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.vocher_gray_background.setVisibility(View.VISIBLE);
			holder.vocher_flag_expried.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.vocher_gray_background.setVisibility(View.VISIBLE);
			holder.vocher_flag_issued.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		return convertView;
	}

	public final class ViewHolder{
		public TextView vocher_title;
		public TextView vocher_amount;
		public TextView vocher_expire;
		public ImageView vocher_red_background;
		public ImageView vocher_gray_background;
		public ImageView vocher_flag_expried;
		public ImageView vocher_flag_issued;
		public ImageView vocher_flag_used;
	}
}
