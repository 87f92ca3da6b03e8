/*
 * Shows a car catalogue fetched from a sales server over HTTPS. It has a brand spinner, a type
 * spinner that depends on it, and a list of cars. get_brand_list fills brand_info, and selecting a
 * brand calls get_car_type to fill type_info. Selecting a type calls get_car_items to fill
 * car_info. Each network callback posts a numbered message to handler, which dismisses progress
 * dialogs and binds the matching adapter. Tapping a car opens FocusImageActivity with that car's
 * URL and name, and tapping diy_image opens DiyActivity.
 */
package com.jalnovo.agent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalnovo.agent.adapter.CarBrandAdapter;
import com.jalnovo.agent.adapter.CarItemAdapter;
import com.jalnovo.applib.utils.HtaApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCar extends Fragment {

	private Spinner brand_spinner;
	private Spinner type_spinner;
	private CarBrandAdapter brand_list_adapter;
	private CarBrandAdapter type_list_adapter;
	private CarItemAdapter car_item_adapter;
	private ListView list_view;
	private ImageView diy_image;
	
	private ProgressDialog main_progress_dialog;
	private ProgressDialog car_type_progress_dialog;
	
	private LinearLayout car_brand_ll;
	private LinearLayout car_type_ll;
	
	/**
	 * Each row is {id, name, cover path}. Row 0 is a placeholder with id "0", so a brand spinner
	 * position is also the index into this list.
	 */
	private List<String[]> brand_info = new ArrayList<String[]>();
	/**
	 * Each row is {id, name}. Row 0 is a placeholder with id "0", so a type spinner position
	 * indexes this list directly.
	 */
	private List<String[]> type_info = new ArrayList<String[]>();
	/**
	 * Each row holds nine fields in the order built in get_car_items. There is no placeholder row,
	 * so a list view position indexes this list directly.
	 */
	private List<String[]> car_info = new ArrayList<String[]>();
	
	/**
	 * Assigned in onActivityCreated and stays null until then; network callbacks post their result
	 * codes here.
	 */
	private Handler handler = null;
	/**
	 * Last spinner positions; the type listener reads both to decide between clearing the list and
	 * requesting cars.
	 */
	private int selected_brand_pos;
	private int selected_type_pos;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its lists and adapters, across configuration changes, which is
        // why onResume reloads brands only when brand_info is still empty.
        setRetainInstance(true);
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout's own root layout_ attributes are not
		// applied against a container.
		View view = inflater.inflate(R.layout.fragment_car, null);
		
		brand_spinner = (Spinner) view.findViewById(R.id.brand_spinner);
		type_spinner = (Spinner) view.findViewById(R.id.type_spinner);
		list_view = (ListView) view.findViewById(R.id.car_list_listview);
		diy_image = (ImageView) view.findViewById(R.id.diy_image);
		
		car_brand_ll = (LinearLayout) view.findViewById(R.id.car_brand_ll);
		car_type_ll  = (LinearLayout) view.findViewById(R.id.car_type_ll);
		
		// onitemclick is a field initialised at construction, so it already exists when the view
		// is created.
		list_view.setOnItemClickListener(onitemclick);
		return view;
	}
	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can run before onActivityCreated has created the dialogs. Both
		// dialogs are created together, so the null check on one also covers the other.
		if(!isVisibleToUser && main_progress_dialog != null) {
			if(main_progress_dialog.isShowing()) {
				main_progress_dialog.dismiss();
			}
			if(car_type_progress_dialog.isShowing()) {
				car_type_progress_dialog.dismiss();
			}
		}
	}
	
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Adapters are only filled here; each is attached to its view later, when handler receives
		// the matching message code.
		brand_list_adapter = new CarBrandAdapter(getActivity());
		type_list_adapter = new CarBrandAdapter(getActivity());
		car_item_adapter = new CarItemAdapter(getActivity());
		
		main_progress_dialog = new ProgressDialog(getActivity());
		// The loading dialog can be dismissed by a tap outside it, while the type dialog below
		// cannot.
		main_progress_dialog.setCanceledOnTouchOutside(true);
		main_progress_dialog.setMessage(getString(R.string.is_loading_car));
		
		car_type_progress_dialog = new ProgressDialog(getActivity());
		car_type_progress_dialog.setCanceledOnTouchOutside(false);
		car_type_progress_dialog.setMessage(getString(R.string.please_wait));
		
		// The request is asynchronous and its reply is handled on the main thread after this
		// method returns, by which time handler has been assigned below.
		get_brand_list();
		
		diy_image.setOnClickListener(onclicklistener);
		
		// Message codes: 0 brands ready, 1 types ready, 2 car list ready, 3 full selection, 4
		// empty car result. Every code first dismisses any showing dialog, so one message ends the
		// wait no matter which request started it.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(car_type_progress_dialog.isShowing()) {
					car_type_progress_dialog.dismiss();
				}
				if(main_progress_dialog.isShowing()) {
					main_progress_dialog.dismiss();
				}
				if(msg.what == 0) {
					brand_spinner.setAdapter(brand_list_adapter);
				}
				if(msg.what == 1) {
					type_spinner.setAdapter(type_list_adapter);
				}
				if(msg.what == 2) {
					list_view.setAdapter(car_item_adapter);
					// Setting the adapter again redraws the rows, and the height is then
					// recomputed so the list shows every row.
					setListViewHeightBasedOnChildren(list_view);
				}
				if(msg.what == 3) {
					// full selection: the list is left as it is
				}
				if(msg.what == 4) {
					// A count of 0 makes the adapter report no rows, whatever car_info holds at
					// that moment.
					car_item_adapter.setCount(0);
					car_item_adapter.setCarInfo(car_info);
					list_view.setAdapter(car_item_adapter);
					setListViewHeightBasedOnChildren(list_view);
				}
			}
			
		};
		
		// Setting the adapter in handler code 0 selects position 0, which fires this listener
		// once. get_car_type(0) then loads types for the placeholder id "0".
		brand_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				selected_brand_pos = position;
				if(position == 0) {
					// The placeholder brand hides the type row and empties the car list
					// immediately, without waiting for a server reply.
					car_type_ll.setVisibility(View.GONE);
					car_info.clear();
					car_item_adapter.setCount(0);
					car_item_adapter.setCarInfo(car_info);
					list_view.setAdapter(car_item_adapter);
					setListViewHeightBasedOnChildren(list_view);
				} else {
					car_type_ll.setVisibility(View.VISIBLE);
				}
				// Called for every position, including 0, so the type spinner is always reloaded
				// to match the current brand.
				get_car_type(selected_brand_pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
				
			}
			
		});
		
		type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				selected_type_pos = position;
				// Both lists must be loaded, because get_car_items indexes into each. get_car_type
				// empties type_info while its request is pending, so no car request can use stale
				// type ids in that window.
				if(brand_info.size() > 0 &&  type_info.size() > 0) {
					// Only the two placeholders together clear the list locally. Any other pair is
					// sent to the server, with id "0" for whichever side is a placeholder.
					if(selected_brand_pos == 0 && selected_type_pos == 0) {
						car_info.clear();
						car_item_adapter.setCount(0);
						car_item_adapter.setCarInfo(car_info);
						list_view.setAdapter(car_item_adapter);
						setListViewHeightBasedOnChildren(list_view);
					} else {
						get_car_items(selected_brand_pos, selected_type_pos);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
			
		});
	}
	
	public void onResume() {
		super.onResume();
		// The list is still empty if the first request failed or has not replied yet. A reply that
		// is already stored is kept because the instance is retained.
		if(brand_info.size() == 0) {
			get_brand_list();
		}
	}
	
	/**
	 * Posts with no parameters. On Code 200, Data is itself a JSON string holding TotalAmount and
	 * Record, and Record is a JSON array string of brands.
	 */
	private void get_brand_list() {
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost="https://" + HtaApplication.getCurrentUrl() + "/sales_server/get_brand_list";
		RequestParams params = new RequestParams();
		
		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					String Data = jsonObject.getString("Data");
					if(Code == 200) {
						JSONObject jsonObjectData = new JSONObject(Data);
						int TotalAmount = jsonObjectData.getInt("TotalAmount");
						String brand_list = jsonObjectData.getString("Record");
						JSONArray jarray = new JSONArray(brand_list);
						int lenth = jarray.length();
						// One extra slot for the placeholder row; for example, 5 brands give a
						// count of 6 and spinner positions 0 to 5.
						brand_list_adapter.setCount(lenth + 1);
						// Clearing inside the callback means a second reply, from
						// onActivityCreated and onResume both requesting, replaces the list
						// instead of appending duplicates.
						brand_info.clear();
						String[] all_brand = {"0", "请选择", ""};
						brand_info.add(all_brand);
						for(int i = 0; i < lenth; i++) {
							JSONObject tempobj = jarray.getJSONObject(i);
							String brand_id = tempobj.getString("RecordID");
							String brand_name = tempobj.getString("Name");
							String brand_cover_path = tempobj.getString("Cover_path");
							try {
								// Each field is URL-decoded as UTF-8; if decoding throws, the raw
								// value is kept.
								brand_id = URLDecoder.decode(brand_id, "utf-8");
								brand_name = URLDecoder.decode(brand_name, "utf-8");
								brand_cover_path = URLDecoder.decode(brand_cover_path, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							};
							String[] single_brand = {brand_id, brand_name, brand_cover_path};
							brand_info.add(single_brand);
						}
						brand_list_adapter.setInfo(brand_info);
						Message msg = handler.obtainMessage();
						msg.what = 0;//表明为获取品牌信息
						handler.sendMessage(msg);
					} else {
						// For a non-200 Code, the server's Message is decoded and shown. The
						// activity check skips the toast when the fragment has been detached
						// before the reply arrives.
						String error_msg = jsonObject.getString("Message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						};
						if(getActivity() != null) {
							Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(car_type_progress_dialog.isShowing()) {
					car_type_progress_dialog.dismiss();
				}
				if(main_progress_dialog.isShowing()) {
					main_progress_dialog.dismiss();
				}
				if(getActivity() != null) {
					Toast.makeText(getActivity(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}
	
	
	private void get_car_type(int pos) {
		// pos indexes brand_info, so position 0 sends the placeholder id "0".
		String current_car_id = brand_info.get(pos)[0];
		// The dialog is dismissed by handler or by onFailure below.
		if(!main_progress_dialog.isShowing()) {
			main_progress_dialog.show();
		}
		
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost="https://" + HtaApplication.getCurrentUrl() + "/sales_server/get_brand_type_list";
		RequestParams params = new RequestParams();
		params.put("car_brand", current_car_id);
		
		// Cleared before posting so the type listener's size check blocks car requests until the
		// new types arrive.
		type_info.clear();
		
		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					String Data = jsonObject.getString("Data");
					if(Code == 200) {
						JSONObject jsonObjectData = new JSONObject(Data);
						int TotalAmount = jsonObjectData.getInt("TotalAmount");
						String type_list = jsonObjectData.getString("Record");
						JSONArray jarray = new JSONArray(type_list);
						int lenth = jarray.length();
						// The count is the array length plus the placeholder row, matching
						// type_info's size after the loop.
						type_list_adapter.setCount(lenth + 1);
						type_info.clear();
						// Placeholder for all types of the selected brand; its id "0" is what
						// get_car_items sends when the type position is 0.
						String[] all_type = {"0", "全部"};
						type_info.add(all_type);
						for(int i = 0; i < lenth; i++) {
							JSONObject tempobj = jarray.getJSONObject(i);
							String type_id = tempobj.getString("BrandTypeID");
							String type_name = tempobj.getString("Name");
							try {
								type_id = URLDecoder.decode(type_id, "utf-8");
								type_name = URLDecoder.decode(type_name, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							};
							String[] single_type = {type_id, type_name};
							type_info.add(single_type);
						}
						type_list_adapter.setInfo(type_info);
						Message msg = handler.obtainMessage();
						msg.what = 1;//表明为获取品牌类型信息
						handler.sendMessage(msg);
					} else {
						String error_msg = jsonObject.getString("Message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						};
						if(getActivity() != null) {
							Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(main_progress_dialog.isShowing()) {
					main_progress_dialog.dismiss();
				}
				if(getActivity() != null) {
					Toast.makeText(getActivity(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}
	
	private void get_car_items(final int brand_pos, final int type_pos) {
		// Positions come from the spinners and index the two info lists directly, because each
		// list keeps its placeholder at index 0.
		String[] current_selected_brand = brand_info.get(brand_pos);
		String current_car_brand_id = current_selected_brand[0];
		
		String[] current_selected_type = type_info.get(type_pos);
		String current_car_type_id = current_selected_type[0];
		
		
		AsyncHttpClient asyncClient = new AsyncHttpClient();
		String uriPost="https://" + HtaApplication.getCurrentUrl() + "/sales_server/get_car_list";
		RequestParams params = new RequestParams();
		params.put("car_brand", current_car_brand_id);
		params.put("car_type", current_car_type_id);
		
		asyncClient.post(uriPost, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int Code = jsonObject.getInt("Code");
					String Data = jsonObject.getString("Data");
					if(Code == 200) {
						JSONObject jsonObjectData = new JSONObject(Data);
						int car_total = jsonObjectData.getInt("TotalAmount");
						String car_list = jsonObjectData.getString("Record");
						// A zero total posts code 4 to empty the display; parsing then continues
						// with the Record array.
						if(car_total == 0) {
							Message msg = handler.obtainMessage();
							msg.what = 4;//表明为车辆为空
							handler.sendMessage(msg);
						}
						JSONArray jarray = new JSONArray(car_list);
						int lenth = jarray.length();
						car_info.clear();
						// Unlike the spinners, the car list has no placeholder row, so the count
						// equals the array length.
						car_item_adapter.setCount(lenth);
						for(int i = 0; i < lenth; i++) {
							JSONObject tempobj = jarray.getJSONObject(i);
							String car_id = tempobj.getString("CarID");
							String car_name = tempobj.getString("Name");
							String car_cover_path = tempobj.getString("Cover_path");
							String car_price = tempobj.getString("Pirce");
							String bonus_rate = tempobj.getString("BonusRate");
							String bonus_weight = tempobj.getString("BonusWeight");
							String car_url = tempobj.getString("URL");
							String car_type = tempobj.getString("CarTypeID");
							String car_category = tempobj.getString("CarCategory");
							
							
							// Only the name is URL-decoded; the other fields are stored exactly as
							// received.
							try {
								car_name = URLDecoder.decode(car_name, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							};
							// Index 1 (name) and index 6 (URL) are read by onitemclick, so this
							// order must stay in step with it.
							String[] single_car = {car_id, car_name, car_cover_path, car_price, bonus_rate, bonus_weight, car_url, car_type, car_category};
							car_info.add(single_car);
						}
						
						car_item_adapter.setCarInfo(car_info);
						Message msg = handler.obtainMessage();
						// Code 2 binds and resizes the list. Code 3, when both positions are
						// placeholders, leaves the list as handler finds it.
						if(brand_pos != 0 || type_pos != 0) {
							msg.what = 2;//表明不是全部车型的选择
							handler.sendMessage(msg);
						} else {
							msg.what = 3;//表明为全部车型的选择
							handler.sendMessage(msg);
						}
					} else {
						String error_msg = jsonObject.getString("Message");
						try {
							error_msg = URLDecoder.decode(error_msg, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						};
						if(getActivity() != null) {
							Toast.makeText(getActivity(), error_msg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(car_type_progress_dialog.isShowing()) {
					car_type_progress_dialog.dismiss();
				}
				if(main_progress_dialog.isShowing()) {
					main_progress_dialog.dismiss();
				}
				if(getActivity() != null) {
					Toast.makeText(getActivity(), R.string.interface_has_no_respond, Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}
	
	/**
	 * The adapter is cast to CarItemAdapter, so this is only for the car list. With no adapter set
	 * it returns without changing the height.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {   
		CarItemAdapter listAdapter = (CarItemAdapter) listView.getAdapter();   
        if (listAdapter == null) {   
             // pre-condition   
             return;   
        }   
        int totalHeight = 0;        
        for (int i = 0; i < listAdapter.getCount(); i++) {   
              // Each row is built and measured with unspecified width and height; measure(0, 0)
              // passes MeasureSpec.UNSPECIFIED with size 0.
              View listItem = listAdapter.getView(i, null, listView);              
              listItem.measure(0, 0); // 计算子项View 的宽高   
              totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度   
        }   
        ViewGroup.LayoutParams params = listView.getLayoutParams();   
        // Example: 3 rows of 120 px with 2 px dividers give 360 + 2 × 2 = 364 px, enough to show
        // every row without the list scrolling itself.
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);   // listView.getDividerHeight()获取子项间分隔符占用的高度   
                                                                                                    // params.height最后得到整个ListView完整显示需要的高度   
        listView.setLayoutParams(params);   
	}   
	
	private AdapterView.OnItemClickListener onitemclick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			// The list position maps straight to car_info; index 6 is the URL and index 1 the car
			// name, as stored in get_car_items.
			String[] currentArray = car_info.get(position);
			String current_url = currentArray[6];
			String current_car_name = currentArray[1];
			Intent intent = new Intent(getActivity(), FocusImageActivity.class);
			intent.putExtra("currentImageUrl", current_url);
			intent.putExtra("currentCarName", current_car_name);
			getActivity().startActivity(intent);
		}
		
	};
	
	private View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The switch on view id makes only diy_image open DiyActivity; any other view that
			// uses this listener does nothing.
			switch(view.getId()) {
				case R.id.diy_image:
					Intent intent = new Intent(getActivity(), DiyActivity.class);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
		
	};

}
