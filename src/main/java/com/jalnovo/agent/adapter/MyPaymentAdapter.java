/*
 * Lists commission payment records as rows of order id, date, amount in yuan and a status label.
 * The caller supplies the rows with setPaymentInfo and the row count with setCount. getView binds
 * each row's String array into a recycled or newly inflated row.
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

public class MyPaymentAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private int count = 0;
	
	private List<String[]> payment_info = new ArrayList<String[]>();
	
	public void setPaymentInfo(List<String[]> list_info){
		this.payment_info = list_info;
	}
	/**
	 * The count must not exceed the payment list's size. Neither setter notifies the list, so the
	 * caller refreshes it.
	 */
	public void setCount(int listcount){
		this.count = listcount;
	}
	
	public MyPaymentAdapter(Context context){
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
			convertView = mInflater.inflate(R.layout.payment_item, null);
			holder.payment_date = (TextView)convertView.findViewById(R.id.payment_date);
			holder.payment_id = (TextView)convertView.findViewById(R.id.payment_id);
			holder.payment_status = (TextView)convertView.findViewById(R.id.payment_status);
			holder.payment_amount = (TextView)convertView.findViewById(R.id.payment_amount);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Row layout: [0] order id, [1] date, [2] amount, [3] status code as an integer string. A
		// non-numeric status throws NumberFormatException.
		String[] temp_array = payment_info.get(position);
		int current_status = Integer.parseInt(temp_array[3]);
		String status_result = "";
		// Codes 0 to 3 map to submitted, reviewed, commission paid and review failed. Any other
		// code leaves the status text empty.
		switch(current_status){
		case 0:
			status_result = "订单已提交";
			break;
		case 1:
			status_result = "订单已审核";
			break;
		case 2:
			status_result = "佣金已发放";
			break;
		case 3:
			status_result = "订单审核失败";
			break;
		default:
				break;
		}
		holder.payment_id.setText(temp_array[0]);
		holder.payment_date.setText(temp_array[1]);
		holder.payment_amount.setText(temp_array[2] + "元");
		holder.payment_status.setText(status_result);
		return convertView;
	}

	private final class ViewHolder{
		public TextView payment_date;
		public TextView payment_id;
		public TextView payment_status;
		public TextView payment_amount;
	}
}
