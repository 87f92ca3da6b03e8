/*
 * Robolectric tests for the sales screens reached from the user tab: order submission with order
 * picture, payment method and vouchers, the payments list, the voucher list and the sales ranking.
 * Robolectric does not deliver activity results on its own, so each test builds the started screen
 * from the captured intent and passes its result back with receiveResult. open() records the
 * controller of the screen it sets up in a field so a test can later recreate that screen. Orders
 * that reach the server are read back as a string array by index.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SalesTest extends AppTest {

	/**
	 * Set by each open() call; only the most recently opened screen can be recreated.
	 */
	private ActivityController<? extends Activity> screen_controller;

	@Test
	public void order_with_camera_picture_and_vouchers() throws Exception {
		final SubmitOrderActivity submit = open("13800000001", R.id.linearlayout_submit_order, SubmitOrderActivity.class);
		// This agent has both payment methods, so the online option is shown.
		assertEquals(View.VISIBLE, submit.findViewById(R.id.paytype_alipay).getVisibility());
		submit.findViewById(R.id.order_example_img).performClick();
		// The example picture is opened for result in a full-screen image screen, which must show
		// the bundled example drawable.
		SingleLocalImageActivity sample = Robolectric.buildActivity(SingleLocalImageActivity.class, shadowOf(submit).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(R.drawable.order_example, shadowOf(((ImageView) sample.findViewById(R.id.single_image_view)).getDrawable()).getCreatedFromResId());

		pick(submit, R.id.select_image_capture);
		((RadioButton) submit.findViewById(R.id.paytype_bank)).setChecked(true);
		submit.findViewById(R.id.btn_submit_order_done).performClick();
		// With vouchers available, submitting first starts a confirmation screen for result
		// instead of ordering at once.
		waitFor(() -> shadowOf(submit).peekNextStartedActivityForResult() != null);
		IntentForResult confirm = shadowOf(submit).getNextStartedActivityForResult();
		SubmitOrderDialog dialog = Robolectric.buildActivity(SubmitOrderDialog.class, confirm.intent).setup().get();
		// The dialog's voucher summary and the order's index 4 both carry the voucher total of
		// 300.
		assertEquals("现金券2张，共计奖励300元", text(dialog, R.id.textview_order_dialog_vocher_amount));
		dialog.findViewById(R.id.btn_order_dialog_confirm).performClick();
		// The dialog's own result code and data are handed back, so the order is placed only
		// through the dialog's confirm path.
		shadowOf(submit).receiveResult(confirm.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		waitFor(submit::isFinishing);
		String[] order = server.lastOrder();
		assertEquals("13800000001", order[1]);
		assertEquals("2", order[2]);
		assertNotNull(order[3]);
		assertEquals("300", order[4]);
	}

	@Test
	public void bank_only_agent_without_vouchers_orders_at_once_after_the_picture_toast() throws Exception {
		final SubmitOrderActivity submit = open("13800000005", R.id.linearlayout_submit_order, SubmitOrderActivity.class);
		// With the online option hidden, bank payment is preselected.
		assertEquals(View.GONE, submit.findViewById(R.id.paytype_alipay).getVisibility());
		assertTrue(((RadioButton) submit.findViewById(R.id.paytype_bank)).isChecked());
		submit.findViewById(R.id.btn_submit_order_done).performClick();
		// Submitting without an order picture only shows a toast; picking one and submitting again
		// finishes the screen without a confirmation dialog, and the order carries a voucher total
		// of 0.
		waitFor(() -> "请上传订单照片".equals(ShadowToast.getTextOfLatestToast()));
		pick(submit, R.id.select_image_local);
		submit.findViewById(R.id.btn_submit_order_done).performClick();
		waitFor(submit::isFinishing);
		String[] order = server.lastOrder();
		assertEquals("13800000005", order[1]);
		assertEquals("2", order[2]);
		assertEquals("0", order[4]);
	}

	@Test
	public void unreadable_gallery_picture_asks_again_and_camera_picture_outlives_recreation() throws Exception {
		SubmitOrderActivity submit = open("13800000001", R.id.linearlayout_submit_order, SubmitOrderActivity.class);
		Intent gallery = choose(submit, R.id.select_image_local);
		// A content URI with no file behind it counts as no picture, so the screen asks for one
		// again.
		shadowOf(submit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("请上传订单照片", ShadowToast.getTextOfLatestToast());

		File photo = new File(((Uri) choose(submit, R.id.select_image_capture).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		// The capture target is written before recreation, as a camera app would, so the recreated
		// screen must remember the target path across the restart to find it.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		screen_controller.recreate();
		submit = (SubmitOrderActivity) screen_controller.get();
		// The recreated instance did not start the capture intent itself, so the result is
		// delivered by calling onActivityResult with the camera request code and null data.
		submit.onActivityResult(SubmitOrderActivity.REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) submit.findViewById(R.id.order_image)).getDrawable());
	}

	@Test
	public void payments_list_each_order_and_the_total() throws Exception {
		MyPaymentActivity payments = open("13800000001", R.id.linearlayout_my_payment, MyPaymentActivity.class);
		ListView list = rows(payments, R.id.list_payment);
		assertEquals("您目前的佣金累计为 2803元", text(payments, R.id.self_bonus_tatal_text));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1004 2024-03-08 0元", text(first, R.id.payment_id) + " " + text(first, R.id.payment_date) + " " + text(first, R.id.payment_amount));
		String states = "";
		// The status texts of the first four rows, each with a trailing comma.
		for (int i = 0; i < 4; i++) states += text(list.getAdapter().getView(i, null, list), R.id.payment_status) + ",";
		assertEquals("订单审核失败,订单已提交,订单已审核,佣金已发放,", states);
	}

	@Test
	public void vouchers_show_each_status_and_the_rules() throws Exception {
		MyVocherActivity vochers = open("13800000001", R.id.linearlayout_bonus, MyVocherActivity.class);
		ListView list = rows(vochers, R.id.list_vocher);
		assertEquals(5, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("(新春现金券) 200元 无使用期限", text(first, R.id.vocher_title) + " " + text(first, R.id.vocher_amount) + " " + text(first, R.id.vocher_expire));
		assertEquals("有效期至：2099-12-31", text(list.getAdapter().getView(1, null, list), R.id.vocher_expire));
		String looks = "";
		View row = null;
		// look() is called on fresh rows; row keeps the last one, whose flags show it as unusable.
		for (int i = 0; i < 5; i++) looks += look(row = list.getAdapter().getView(i, null, list)) + ",";
		assertEquals("可使用,可使用,不可使用已使用,不可使用已过期,不可使用已发放,", looks);
		// That used row is passed back in as the recycled view for row 0, so the adapter must hide
		// the flags the previous row had shown.
		assertEquals("可使用", look(list.getAdapter().getView(0, row, list)));
		vochers.findViewById(R.id.btn_vocher_rules).performClick();
		assertEquals(VocherTextActivity.class.getName(), shadowOf(vochers).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void agent_without_vouchers_sees_the_empty_view() throws Exception {
		final MyVocherActivity vochers = open("13800000005", R.id.linearlayout_bonus, MyVocherActivity.class);
		// With no vouchers, the placeholder view becomes visible and the list is hidden.
		waitFor(() -> vochers.findViewById(R.id.vocher_default).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, vochers.findViewById(R.id.list_vocher).getVisibility());
	}

	@Test
	public void rank_lists_agents_and_the_own_place() throws Exception {
		RankActivity rank = open("13800000001", R.id.linearlayout_user_rank, RankActivity.class);
		ListView list = rows(rank, R.id.rank_list);
		View second = list.getAdapter().getView(1, null, list);
		// Rank and money texts are joined without a separator.
		assertEquals("销售第2名： 2570元", text(second, R.id.rank_item_rank) + text(second, R.id.rank_item_money));
		assertEquals("您现在排名是第1名", text(rank, R.id.self_rank_text));
		assertEquals("您已经超过了1人， 继续努力！", text(rank, R.id.rank_text));
	}

	@Test
	public void rank_without_sales() throws Exception {
		RankActivity rank = open("13800000005", R.id.linearlayout_user_rank, RankActivity.class);
		// Only the wait for the list adapter matters here; the summary texts are checked after it.
		rows(rank, R.id.rank_list);
		assertEquals("您还没有销售记录", text(rank, R.id.self_rank_text));
		assertEquals("有2人超过了您， 继续努力！", text(rank, R.id.rank_text));
	}

	/** Logs in, taps the item on the user tab and sets up the screen it starts. */
	private <T extends Activity> T open(String mobile, int item, Class<T> screen) throws Exception {
		// All seeded agents share this password.
		login(mobile, "123456");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tabuserinfo).performClick();
		// Running the main looper lets the tab switch finish so the user tab's items exist before
		// one is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(item).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Clears any other intents the main screen queued so they are not mixed up with the
		// screens started next.
		shadowOf(main).clearNextStartedActivities();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screen_controller = controller;
		return controller.get();
	}

	/** Chooses camera or gallery in SelectImageDialog and answers that intent with a picture. */
	private void pick(SubmitOrderActivity submit, int button) throws Exception {
		Intent source = choose(submit, button);
		Uri output = source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A capture intent carries the target in EXTRA_OUTPUT and the picture is written there; a
		// gallery intent has none, so a file in the cache directory stands in for the picked
		// picture. Both answers carry the file's URI as data.
		File file = output != null ? new File(output.getPath()) : new File(submit.getCacheDir(), "gallery.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// An 800x600 JPEG is enough for the screen to decode and show.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(submit).receiveResult(source, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertNotNull(((ImageView) submit.findViewById(R.id.order_image)).getDrawable());
	}

	/** Chooses camera or gallery in SelectImageDialog; returns the intent that asks for the picture. */
	private static Intent choose(SubmitOrderActivity submit, int button) {
		// Tapping the order picture starts the source chooser for result.
		submit.findViewById(R.id.order_image).performClick();
		Intent choose = shadowOf(submit).getNextStartedActivityForResult().intent;
		SelectImageDialog dialog = Robolectric.buildActivity(SelectImageDialog.class, choose).setup().get();
		dialog.findViewById(button).performClick();
		// Only the chooser's result code is passed back, with no data, after which the order
		// screen starts the camera or gallery intent that is returned.
		shadowOf(submit).receiveResult(choose, shadowOf(dialog).getResultCode(), null);
		return shadowOf(submit).getNextStartedActivityForResult().intent;
	}

	private static ListView rows(Activity screen, int id) throws Exception {
		final ListView list = (ListView) screen.findViewById(id);
		// Rows are filled after an asynchronous load; callers that read summary texts rely on this
		// wait.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** The descriptions of the row's visible backgrounds and flags. */
	private static String look(View row) {
		// Only direct children of the row are inspected, in child order. A visible ImageView
		// without a content description adds "null", as Java string concatenation does; a row with
		// no visible image gives "".
		String look = "";
		ViewGroup group = (ViewGroup) row;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ImageView && child.getVisibility() == View.VISIBLE) look += child.getContentDescription();
		}
		return look;
	}
}
