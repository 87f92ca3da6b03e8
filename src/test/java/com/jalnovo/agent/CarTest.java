/*
 * Covers the car tab and nearby screens. These include browsing by brand and type, the commission
 * bands CarItemAdapter shows, a car's web detail, sharing through the social share service and
 * WXEntryActivity, the custom car request form, the hotline, exiting with a double back, and
 * fragments whose replies come late or after leaving. choose drives the brand and type spinners
 * and waits for the list to reach a given size. settle idles for a fixed 1.5 seconds so late
 * replies land before a check. Some tests feed CarItemAdapter rows of nine strings by hand instead
 * of going through the server; another reads FragmentCar's private lists by reflection to compare
 * them with the spinners.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovo.agent.adapter.CarItemAdapter;
import com.jalnovo.agent.wxapi.WXEntryActivity;
import com.jalnovo.applib.utils.HtaApplication;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.BaseShareContent;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarTest extends AppTest {

	/** Picks a brand (and a type, if not 0) as the agent does; waits until the list shows count cars. */
	private static ListView choose(MainActivity main, int brand, int type, final int count) throws Exception {
		// Both spinners are filled from server replies, so their adapters are awaited before any
		// selection.
		final Spinner brands = (Spinner) main.findViewById(R.id.brand_spinner);
		final Spinner types = (Spinner) main.findViewById(R.id.type_spinner);
		final ListView list = (ListView) main.findViewById(R.id.car_list_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return brands.getAdapter() != null && types.getAdapter() != null;
			}
		});
		// type 0 means pick the brand; otherwise only the type spinner moves and the brand stays
		// as it was, as in choose(main, 0, 2, 2).
		if (type == 0) {
			// Passing false skips the selection animation; the item-selected listener still fires.
			brands.setSelection(brand, false);
		} else {
			types.setSelection(type, false);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// count may be 0, for a brand or selection with no cars.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		return list;
	}

	/** Idles the main looper a while, so that late replies to repeated requests are in. */
	private static void settle() throws Exception {
		// 1.5 seconds, well under waitFor's 10 second limit.
		final long end = System.currentTimeMillis() + 1500;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	@Test
	public void browses_cars_by_brand_and_type() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Brand 1 gives four cars; the row is built from the adapter with no parent.
		ListView list = choose(main, 1, 0, 4);
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("朗逸 1.5L 舒适版", text(row, R.id.car_item_car_name));
		assertEquals("惠淘价：11.99万", text(row, R.id.car_item_car_price));
		// From the table below, a price of 119900 yuan falls in the band at 0.78 percent: 119900 ×
		// 0.0078 = 935.2, shown as 935.
		assertEquals("佣金：935元", text(row, R.id.car_item_car_bonus));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				BitmapDrawable cover = (BitmapDrawable) ((ImageView) row.findViewById(R.id.car_item_image)).getDrawable();
				// The cover counts as loaded once its bitmap records the path it was decoded from.
				return shadowOf(cover.getBitmap()).getCreatedFromPath() != null;
			}
		});
		// Lets any late replies for brand 1 land before the type is changed, so they cannot
		// overwrite the next list.
		settle();
		list = choose(main, 0, 2, 2);
		assertEquals("途观L 380TSI", text(list.getAdapter().getView(0, null, list), R.id.car_item_car_name));
		// Brand 4 has no cars.
		choose(main, 4, 0, 0);
		choose(main, 0, 0, 0);
		// With brand 0 chosen, the type row is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.car_type_ll).getVisibility());
	}

	@Test
	public void commission_follows_each_band_at_its_edges() {
		// A plain Activity is enough as the adapter's context.
		Activity activity = Robolectric.setupActivity(Activity.class);
		// price in yuan, category, commission shown
		String[][] bands = { { "150000", "0", "1170" }, { "150001", "0", "1125" }, { "200000", "0", "1500" },
				{ "200001", "0", "1400" }, { "400000", "0", "2800" }, { "400001", "0", "3200" }, { "600000", "0", "4800" },
				{ "600001", "0", "5400" }, { "500000", "1", "500" }, { "500001", "1", "1000" }, { "1000000", "1", "2000" },
				{ "1000001", "1", "2500" } };
		List<String[]> cars = new ArrayList<String[]>();
		for (String[] band : bands) {
			// Field 3 is the price in yuan and field 8 the category; the picture URL points at the
			// stub server.
			cars.add(new String[] { "1", "车", "https://127.0.0.1:" + server.getPort() + "/files/car-101.png", band[0], "0", "1", "", "1", band[1] });
		}
		CarItemAdapter adapter = new CarItemAdapter(activity);
		adapter.setCarInfo(cars);
		adapter.setCount(cars.size());
		for (int i = 0; i < bands.length; i++) {
			// The price is the failure message, so a broken band names itself.
			assertEquals(bands[i][0], "佣金：" + bands[i][2] + "元", text(adapter.getView(i, null, null), R.id.car_item_car_bonus));
		}
	}

	@Test
	public void opens_car_detail() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = choose(main, 2, 0, 3);
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		FocusImageActivity detail = Robolectric.buildActivity(FocusImageActivity.class, intent).setup().get();
		// The car name is found through the decor view.
		assertEquals("X5 xDrive40Li", text(detail.getWindow().getDecorView(), R.id.webview_car_name));
		WebView web = (WebView) detail.findViewById(R.id.web_view_content);
		// The web view loads the car's page on the server, for the second car of brand 2.
		assertEquals("https://127.0.0.1:" + server.getPort() + "/cars/202", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void shares_a_car() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = choose(main, 3, 0, 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.car_item_share).performClick();
		// Reads what the share service holds for WEIXIN after the share button is clicked.
		BaseShareContent wx = UMServiceFactory.getUMSocialService("com.umeng.share").getShareContents().get(SHARE_MEDIA.WEIXIN);
		assertEquals("H5 1.5T: 惠淘价：15.98万", wx.getShareContent());
		assertEquals("https://127.0.0.1:" + server.getPort() + "/cars/302", wx.getTargetUrl());
		assertEquals("https://127.0.0.1:" + server.getPort() + "/files/car-302.png", wx.getShareImage().getUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// 0, -2 and -4 each have their own toast; any other code, such as -1, gives the
		// unknown-error one.
		int[] codes = { 0, -2, -4, -1 };
		String[] toasts = { "分享成功", "分享取消", "分享被拒绝", "未知分享错误" };
		for (int i = 0; i < codes.length; i++) {
			Intent resp = new Intent().putExtra("errCode", codes[i]);
			// Only create is run; WXEntryActivity shows the toast and finishes from it.
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, resp).create().get();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(entry.isFinishing());
		}
	}

	@Test
	public void custom_car_request_reaches_the_server() throws Exception {
		// A login is needed so the form comes filled with the agent's name and phone.
		login("13800000001", "123456");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.diy_image).performClick();
		final DiyActivity diy = Robolectric.buildActivity(DiyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("阿伟", text(diy.getWindow().getDecorView(), R.id.diy_name));
		assertEquals("13800000001", text(diy.getWindow().getDecorView(), R.id.diy_phone));
		((TextView) diy.findViewById(R.id.diy_content)).setText("想要一台白色途观L");
		diy.findViewById(R.id.btn_diy_submit).performClick();
		// Waits for the result dialog, which has a negative button.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.my_alert_negative) != null;
			}
		});
		// Element 2 of the first stored request is the content typed in.
		assertEquals("想要一台白色途观L", server.diyRequests().get(0)[2]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The negative button clears the content and keeps the form open for another request.
		dialog.findViewById(R.id.my_alert_negative).performClick();
		assertEquals("", text(diy.getWindow().getDecorView(), R.id.diy_content));
		assertFalse(dialog.isShowing() || diy.isFinishing());

		((TextView) diy.findViewById(R.id.diy_content)).setText("再要一台");
		diy.findViewById(R.id.btn_diy_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.diyRequests().size() == 2 && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The positive button closes the form.
		ShadowDialog.getLatestDialog().findViewById(R.id.my_alert_positive).performClick();
		assertTrue(diy.isFinishing());
	}

	@Test
	public void custom_car_needs_name_phone_and_content() {
		// No login, so the form starts empty; each submit fills one more field, so the toasts come
		// in order name, phone, content.
		DiyActivity diy = Robolectric.setupActivity(DiyActivity.class);
		String[] fields = { "李先生", "13900000000" };
		int[] ids = { R.id.diy_name, R.id.diy_phone };
		String[] toasts = { "请输入您的姓名", "请输入您的手机号码", "请输入定制内容" };
		for (int i = 0; i < toasts.length; i++) {
			diy.findViewById(R.id.btn_diy_submit).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			if (i < ids.length) {
				((TextView) diy.findViewById(ids[i])).setText(fields[i]);
			}
		}
		// None of the failed submits reached the server.
		assertEquals(0, server.diyRequests().size());
	}

	@Test
	public void hotline_opens_the_dialer() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.header_phone).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		// ACTION_DIAL only opens the dialer with the number; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void back_twice_leaves() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only warns and keeps the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// the second press ends the process: keep this JVM alive by refusing System.exit
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission allows every other check, so only exit is refused.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException refused) {
		} finally {
			System.setSecurityManager(null);
		}
		// The activity was finished before the exit was attempted.
		assertTrue(main.isFinishing());
	}

	@Test
	public void recycled_row_shows_the_imported_flag_only_for_category_1() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		List<String[]> cars = new ArrayList<String[]>();
		for (String category : new String[] { "1", "0" }) {
			// Category 1 first, then category 0.
			cars.add(new String[] { "1", "车", "", "300000", "0", "1", "", "1", category });
		}
		CarItemAdapter adapter = new CarItemAdapter(activity);
		adapter.setCarInfo(cars);
		adapter.setCount(cars.size());
		View row = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.flag_non_china_stand).getVisibility());
		// Row 0's view is passed back as the recycled view for row 1, so the flag must be set to
		// GONE again, not left visible.
		assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.flag_non_china_stand).getVisibility());
	}

	@Test
	public void brands_are_listed_once_however_many_replies_come() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		// a rotation re-attaches the retained fragment, which asks for the brands again
		controller.recreate();
		settle();
		// the agent picks one brand and then another before the first brand's types come
		Spinner brands = (Spinner) controller.get().findViewById(R.id.brand_spinner);
		// The listener is called directly with positions 1 and then 2, so the second brand is
		// chosen before the first brand's types arrive.
		brands.getOnItemSelectedListener().onItemSelected(brands, null, 1, 0);
		brands.getOnItemSelectedListener().onItemSelected(brands, null, 2, 0);
		settle();
		FragmentCar car = (FragmentCar) controller.get().getSupportFragmentManager().findFragmentByTag("car_fragment");
		String[] lists = { "brand_info", "type_info" };
		int[] spinners = { R.id.brand_spinner, R.id.type_spinner };
		for (int i = 0; i < lists.length; i++) {
			Field info = FragmentCar.class.getDeclaredField(lists[i]);
			info.setAccessible(true);
			Spinner spinner = (Spinner) controller.get().findViewById(spinners[i]);
			// Each private list has as many items as its spinner shows.
			assertEquals(lists[i], spinner.getAdapter().getCount(), ((List<?>) info.get(car)).size());
		}
	}

	@Test
	public void car_tab_survives_being_hidden_early_and_replies_after_leaving() throws Exception {
		// Hiding a fragment that is not yet attached must not throw.
		new FragmentCar().setUserVisibleHint(false);
		// a server that takes the brand requests and never answers until it goes away
		ServerSocket silent = new ServerSocket(0);
		HtaApplication.CURRENT_URL = "127.0.0.1:" + silent.getLocalPort();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The activity is finished and destroyed while its brand requests are still waiting on the
		// silent socket.
		controller.get().finish();
		controller.pause().stop().destroy();
		// Closing the socket ends the waiting connections, so the requests fail after the activity
		// is gone.
		silent.close();
		// Idling lets those failures reach the main looper; the test fails only if handling them
		// throws there.
		settle();
	}
}
