/*
 * Shows a grid of square photo thumbnails and opens the full-size photo in SingleImageActivity
 * when one is tapped. Three parallel lists hold the thumbnail bitmaps, the full-size bitmaps and
 * the image URLs. addPhoto appends to all three at once, so index i refers to the same photo in
 * each. The number of cells comes only from setCount, so callers must keep it in step with the
 * lists and then call refresh.
 */
package com.jalnovo.agent.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnovo.agent.R;
import com.jalnovo.agent.SingleImageActivity;
import com.jalnovo.agent.tools.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageGirdviewAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * picList holds thumbnails, picOrgList holds full-size bitmaps and imageUrl holds URLs.
	 * getView and the click listener both index them by grid position, so the three must stay the
	 * same length and order.
	 */
	private List<Bitmap> picList = new ArrayList<Bitmap>();
	private List<Bitmap> picOrgList = new ArrayList<Bitmap>();
	private List<String> imageUrl = new ArrayList<String>();
	private int count = 0;
	public ImageLoader imageLoader;
	
	public ImageGirdviewAdapter(Context mContext){
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
	    imageLoader = new ImageLoader(mContext.getApplicationContext());
	}
	
	/**
	 * Does not notify the grid; call refresh afterwards. If the count exceeds picList's size,
	 * getView throws IndexOutOfBoundsException.
	 */
	public void setCount(int size){
		this.count = size;
	}

	public void setImageUrl(List<String> url){
		this.imageUrl = url;
		notifyDataSetChanged();
	}
	
	public void setImageList(List<Bitmap> imageList){
		this.picList = imageList;
	}
	

	public void setImageOrgList(List<Bitmap> imageList){
		this.picOrgList = imageList;
	}
	
	public void refresh(){
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps the three lists aligned by appending one entry to each. It does not change count, so
	 * the new photo appears only once setCount is raised.
	 */
	public void addPhoto(Bitmap loadImage,Bitmap loadImageOrg,String loadImageUrl){
		picList.add(loadImage);
		picOrgList.add(loadImageOrg);
		imageUrl.add(loadImageUrl);
		notifyDataSetChanged();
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

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			// The cell side is about a third of the display width: a 1080-pixel-wide display gives
			// 1080 / 3.4 = 317.6, truncated to 317.
			Display display = parent.getDisplay();
	        int mScreenWidth = (int)(display.getWidth()/3.4);
	        
			convertView = mInflater.inflate(R.layout.grid_view_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.announce_item_image);
			holder.image.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth, mScreenWidth));
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.setPadding(2, 2, 2, 2);
			
			holder.image.setOnClickListener(onclicklistener);
			// This call replaces the AbsListView params set above, so the view keeps the
			// LinearLayout params with the same square size.
			holder.image.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth));
			
			convertView.setTag(holder);
			holder.image.setBackgroundResource(R.drawable.image_background_squire);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// With no thumbnails loaded, the cell keeps only its background and no position tag is
		// set.
		if(picList.size() > 0){
			holder.image.setImageBitmap(picList.get(position));
			holder.image.setTag(position);
		}
		return convertView;
	}
	
	public final class ViewHolder {
		public ImageView image;
	}
	
	public View.OnClickListener onclicklistener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.announce_item_image:
				// Taps do nothing until full-size bitmaps are present, and a null entry at the
				// tapped position is skipped rather than opening an empty viewer.
				if(picOrgList.size() > 0){
					int current_position = (Integer)v.getTag();
					Bitmap current_org_bm = picOrgList.get(current_position);
					if(current_org_bm != null){
						Intent intent = new Intent(mContext, SingleImageActivity.class);
						// The full-size bitmap is handed over in memory, not in the Intent extras:
						// a camera photo would pass the binder transaction limit.
						SingleImageActivity.shown_bitmap = current_org_bm;
						mContext.startActivity(intent);
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
}
