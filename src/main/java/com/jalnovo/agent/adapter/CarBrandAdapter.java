/*
 * Adapter for a car brand spinner: each row shows field 1 of a String[] from the list given to
 * setInfo, while the row count is set separately by setCount.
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

public class CarBrandAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Returned by getCount; when the list is non-empty, every position below it is read from
	 * brand_info, so it must not exceed the list size.
	 */
	private int current_lenth = 0;
	private List<String[]> brand_info = new ArrayList<String[]>();

	public void setCount(int lenth){
		current_lenth = lenth;
	}
	
	public CarBrandAdapter(Context context) {
      mContext = context;
      mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return current_lenth;
	}
	
	public void setInfo(List<String[]> info){
		brand_info = info;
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
			convertView = mInflater.inflate(R.layout.car_spinner_item, null);
			
			holder.car_name = (TextView)convertView.findViewById(R.id.car_spinner_item_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// With an empty list the row is returned without setting text, so a new row keeps the
		// layout's text and a recycled one keeps its previous name.
		if(brand_info.size() > 0){
			String[] temp_array = brand_info.get(position);
			holder.car_name.setText(temp_array[1]);
		}
		
		return convertView;
	}
	
	public final class ViewHolder{
		public ImageView car_image;
		public TextView car_name;
	}
}
