/*
 * Shows one list row per car, with its name, its price in units of 10,000 yuan, a commission
 * worked out from price and category, and a cover image loaded through ImageLoader. The caller
 * supplies the rows with setCarInfo and the row count with setCount. Each row's share icon carries
 * its position as a tag. Clicking it copies that row's name, link and image into the share fields,
 * registers the chat and QQ handlers, builds content for every share target and opens the share
 * board on the hosting Activity.
 */
package com.jalnovo.agent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovo.agent.R;
import com.jalnovo.agent.db.UserDao;
import com.jalnovo.agent.tools.ImageLoader;
import com.jalnovo.applib.utils.HtaApplication;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.List;

public class CarItemAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Row count reported to the list; it is set apart from car_info and must not exceed car_info's
	 * size, or getView's car_info.get(position) throws IndexOutOfBoundsException.
	 */
	private int current_lenth = 0;
	private LayoutInflater mInflater;
	/**
	 * Each row is a String array: [1] name, [2] cover image URL, [3] price in yuan, [6] share
	 * link, [8] category as an integer string ("0" or "1" pick a commission table).
	 */
	private List<String[]> car_info = new ArrayList<String[]>();
	private ViewHolder holder = null;
	public ImageLoader imageLoader;
	/**
	 * The three share fields are written by the click listener just before addCustomPlatforms
	 * runs, and setShareContent reads them from there.
	 */
	private String share_car_image_path = "";
	private String share_car_name = "";
	private String share_car_url = "";
	
	private UserDao user_dao = new UserDao(HtaApplication.getInstance());
	/**
	 * One social service instance, reconfigured with fresh content and platforms on every share
	 * click.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	public CarItemAdapter(Context context){
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
        imageLoader = new ImageLoader(mContext.getApplicationContext());
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must trigger a refresh after changing the
	 * count or the rows.
	 */
	public void setCount(int lenth){
		this.current_lenth = lenth;
	}
	
	@Override
	public int getCount() {
		return current_lenth;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	public void setCarInfo(List<String[]> info){
		this.car_info = info;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view, so the share click listener
		// is attached once per row view, not on every bind.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.car_item,null);
			holder.car_name = (TextView)convertView.findViewById(R.id.car_item_car_name);
			holder.car_price = (TextView)convertView.findViewById(R.id.car_item_car_price);
			holder.car_image = (ImageView)convertView.findViewById(R.id.car_item_image);
			holder.car_share = (ImageView)convertView.findViewById(R.id.car_item_share);
			holder.car_bonus = (TextView)convertView.findViewById(R.id.car_item_car_bonus);
			holder.flag_spot = (ImageView)convertView.findViewById(R.id.flag_spot_car);
			holder.flag_non_chinese = (ImageView)convertView.findViewById(R.id.flag_non_china_stand);
			
			holder.car_share.setOnClickListener(onclicklistener);
			convertView.setTag(holder);
		}else{
			// reuse the holder stored in the recycled view's tag
			holder = (ViewHolder)convertView.getTag();
		}
		// Integer.parseInt and Float.parseFloat below throw NumberFormatException if the category
		// or price field is not numeric.
		String[] temp_array = car_info.get(position);
		String car_category = temp_array[8];
		int current_car_category = Integer.parseInt(car_category);
		String current_price = temp_array[3];
		float current_price_yuan = Float.parseFloat(current_price);
		// Price shown in units of 10,000 yuan: 123000 yuan gives 12.3 and the label "惠淘价：12.3万".
		float final_price = current_price_yuan/10000;
		String car_extra_info = temp_array[7];
		double final_bonus = 0;
		
		holder.car_name.setText(temp_array[1]);
		holder.car_price.setText("惠淘价："+final_price+"万");
		
		// In category 1 the commission is a flat 500 up to 50 (10,000-yuan units), then a share of
		// the yuan price. For example, 800000 yuan is 80, so 800000 × 0.002 = 1600. For 1200000
		// yuan it is 120, so 1200000 × 0.0025 = 3000.
		if(current_car_category == 1){
			if(final_price <= 50){
				final_bonus = 500;
			}else if(final_price > 50 && final_price <= 100){
				final_bonus = current_price_yuan * 0.002;
			}else if(final_price > 100){
				final_bonus = current_price_yuan * 0.0025;
			}
			holder.flag_non_chinese.setVisibility(View.VISIBLE);
		}else if(current_car_category == 0){
			// In category 0 the rate rises by price band. For example, 180000 yuan is 18, which
			// falls in the 15–20 band, so 180000 × 0.0075 = 1350. For 500000 yuan it is 50, so
			// 500000 × 0.008 = 4000. Any other category leaves the commission at 0.
			if(final_price <= 15){
				final_bonus = current_price_yuan * 0.0078;
			}else if(final_price > 15 && final_price <= 20){
				final_bonus = current_price_yuan * 0.0075;
			}else if(final_price > 20 && final_price <= 40){
				final_bonus = current_price_yuan * 0.007;
			}else if(final_price > 40 && final_price <= 60){
				final_bonus = current_price_yuan * 0.008;
			}else if(final_price > 60){
				final_bonus = current_price_yuan * 0.009;
			}
			// hidden again, as a recycled view may come from a category-1 row
			holder.flag_non_chinese.setVisibility(View.GONE);
		}
		// The cast drops the fraction: 123000 × 0.0078 = 959.4 is shown as "佣金：959元".
		int final_bonus_int = (int)final_bonus;
		holder.car_bonus.setText("佣金："+final_bonus_int+"元");
		String current_cover_url = temp_array[2];
		imageLoader.DisplayImage(current_cover_url, holder.car_image);
		// The share icon's tag is refreshed on every bind, so a recycled view always reports the
		// position it currently shows.
		holder.car_share.setTag(position);
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView car_name;
		public TextView car_price;
		public TextView car_bonus;
		public ImageView car_image;
		public ImageView car_share;
		public ImageView flag_spot;
		public ImageView flag_non_chinese;
	}
	
	/**
	 * The order matters: handlers are registered, then content is built from the share fields,
	 * then the target list is set and the board is opened. The context must be an Activity, or the
	 * cast throws ClassCastException.
	 */
	private void addCustomPlatforms() {
		addWXPlatform();
		addQQQZonePlatform();
		setShareContent();
		
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
		mController.openShare((Activity)mContext, false);
	}
	
    private void  setShareContent(){
    	// A single image built from the row's cover URL is shared by all five content objects.
    	UMImage urlImage = new UMImage((Activity)mContext, share_car_image_path);
    	WeiXinShareContent weixinContent = new WeiXinShareContent();
    	weixinContent.setShareContent(share_car_name);
    	weixinContent.setTitle("卖车惠");
    	weixinContent.setTargetUrl(share_car_url);
    	weixinContent.setShareMedia(urlImage);
    	mController.setShareMedia(weixinContent);
		
    	CircleShareContent circleMedia = new CircleShareContent();
    	circleMedia.setShareContent(share_car_name);
    	circleMedia.setTitle(share_car_name);
    	circleMedia.setShareImage(urlImage);
    	circleMedia.setTargetUrl(share_car_url);
    	mController.setShareMedia(circleMedia);
		
    	mController.getConfig().setSsoHandler(new SinaSsoHandler());
		SinaShareContent sinaContent = new SinaShareContent();
		// The Sina text carries the link after the name, whereas the other targets carry the link
		// only as the target URL.
		sinaContent.setShareContent(share_car_name + " " + share_car_url);
		sinaContent.setShareMedia(urlImage);
		sinaContent.setTargetUrl(share_car_url);
		mController.setShareMedia(sinaContent);
		
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(share_car_name);
		qzone.setTargetUrl(share_car_url);
		qzone.setTitle(share_car_name);
		qzone.setShareImage(urlImage);
		mController.setShareMedia(qzone);
		
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(share_car_name);
		qqShareContent.setTitle(share_car_name);
		qqShareContent.setShareImage(urlImage);
		qqShareContent.setTargetUrl(share_car_url);
		mController.setShareMedia(qqShareContent);	
    }
	
    /**
     * @功能描述 : 添加微信平台分享
     */
    private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler((Activity)mContext,appId,appSecret);
		wxHandler.addToSocialSDK();
				
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler((Activity)mContext,appId,appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	/**
	 * @功能描述 : 添加qq平台支持
	 */
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity)mContext, appId, appKey);
		qqSsoHandler.addToSocialSDK();
						
		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity)mContext, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}
	
    private View.OnClickListener onclicklistener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.car_item_share:
				// The tag was set to the row position in getView. The price is converted the same
				// way as there, so the shared text matches the row.
				int current_position = (Integer)v.getTag();
				String[] share_temp_array = car_info.get(current_position);
				String share_current_price = share_temp_array[3];
				float share_final_price = Float.parseFloat(share_current_price)/10000;
				
				// For the name "X" and price "123000", the share text becomes "X: 惠淘价：12.3万".
				share_car_name = share_temp_array[1] + ": 惠淘价："+share_final_price+"万";
				share_car_url = share_temp_array[6];
				share_car_image_path = share_temp_array[2];
				addCustomPlatforms();
				break;
			default:
				break;
			}
		}
    	
    };
}
