/*
 * Exercises the announcement tab and its detail screen for a logged-in agent against the stub
 * server. It covers the list, pull-to-refresh, likes, comments and replies, deleting a comment,
 * full-size pictures, a missing picture, and a list reply that comes after the fragment is gone.
 * open_list logs in, opens MainActivity on the info tab and fills main and list, which every other
 * helper reads, so it must run first. Sub-activities launched from the detail screen are built by
 * hand and their results fed back with receiveResult, then each change is awaited through waitFor.
 * post calls the server outside the app, either to change data behind its back or to read what the
 * server stored.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnovo.applib.utils.HtaApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Announcements of agent 阿伟 (13800000001); the first, 三月销售激励政策, has two pictures, two likes and two comments. */
public class AnnounceTest extends AppTest {

	/**
	 * Set by open_list; null until it runs.
	 */
	private MainActivity main;
	/**
	 * getChildAt reads laid-out rows, which open_list waits for.
	 */
	private ListView list;

	@Test
	public void list_shows_announcements_with_pictures() throws Exception {
		open_list();
		View first = list.getChildAt(0);
		assertEquals("三月起每成交一台车，额外奖励现金券一张。", text(first, R.id.announce_text_content));
		// Like and comment counts are read from the first row as text.
		assertEquals("2", text(first, R.id.announce_like_number));
		assertEquals("2", text(first, R.id.announce_comment_number));
		assertEquals("2024-03-01", text(first, R.id.announce_date));
		// The default icon shows the agent has not liked this announcement.
		assertEquals(View.VISIBLE, first.findViewById(R.id.announce_list_like_default).getVisibility());
		waitForPictures((ViewGroup) first.findViewById(R.id.gridview_announce_list));
	}

	@Test
	public void pull_down_loads_the_list_again() throws Exception {
		open_list();
		// The like changes only the server; the app learns of it only through a reload.
		post("set_like", "announce_id=2"); // liked meanwhile on another device
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 400 and up make a downward drag from the top, which starts the
		// list's pull-to-refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The second row showing one like proves the list was fetched again.
				return list.getChildCount() > 1 && text(list.getChildAt(1), R.id.announce_like_number).equals("1");
			}
		});
		// After the reload the selected icon marks the like as the agent's own.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.announce_list_like_selected).getVisibility());
	}

	@Test
	public void detail_shows_title_text_pictures_likers_and_comments() throws Exception {
		open_list();
		AnnounceDetailActivity detail = open_detail();
		assertEquals("三月销售激励政策", text(detail, R.id.announce_detail_item_title));
		assertEquals("三月起每成交一台车，额外奖励现金券一张。", text(detail, R.id.announce_detail_text_content));
		// Likers are joined with " , ".
		assertEquals("敏姐 , 娜娜", text(detail, R.id.announce_detail_like_list));
		assertEquals("敏姐: 政策很给力", comment(detail, 0));
		// A reply's title names both commenters with a 回复 between them; comment joins title and
		// content.
		assertEquals("阿伟 回复 敏姐 : 同感，一起加油！", comment(detail, 1));
		waitForPictures((ViewGroup) detail.findViewById(R.id.gridview_detail));
	}

	@Test
	public void like_and_take_it_back_then_back_reloads_the_list() throws Exception {
		open_list();
		final AnnounceDetailActivity detail = open_detail();
		// Each tap toggles the like, so the count goes 3, then 2, then 3 again, and the last like
		// is still in place for the list reload.
		like(detail, "3");
		assertEquals("敏姐 , 娜娜 , 阿伟", text(detail, R.id.announce_detail_like_list));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_like_selected).getVisibility());
		like(detail, "2");
		assertEquals("敏姐 , 娜娜", text(detail, R.id.announce_detail_like_list));
		like(detail, "3");
		// The back button finishes the detail screen; only its result code is passed to main, with
		// no data intent.
		detail.findViewById(R.id.btn_announce_detail_back).performClick();
		assertTrue(detail.isFinishing());
		shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first row shows 3 likes only after the list reloads on that result.
				return text(list.getChildAt(0), R.id.announce_like_number).equals("3");
			}
		});
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.announce_list_like_selected).getVisibility());
	}

	@Test
	public void comment_and_reply_reach_the_server() throws Exception {
		open_list();
		AnnounceDetailActivity detail = open_detail();
		detail.findViewById(R.id.announce_list_comment_ll).performClick();
		EditCommentActivity edit = Robolectric.buildActivity(EditCommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// An empty comment gives a toast and keeps the editor open.
		edit.findViewById(R.id.btn_send_comment).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		send(detail, edit, "收到", 3);
		// The new comment is the third row.
		assertEquals("阿伟: 收到", comment(detail, 2));

		((ListView) detail.findViewById(R.id.announce_detail_comment_list)).performItemClick(null, 0, 0);
		edit = Robolectric.buildActivity(EditCommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals("回复敏姐", ((EditText) edit.findViewById(R.id.add_comment_announce)).getHint().toString());
		send(detail, edit, "谢谢", 4);
		assertEquals("阿伟 回复 敏姐 : 谢谢", comment(detail, 3));
		String list_reply = post("get_announce_list", "");
		// The server stores a plain comment with ToID "0" and a null ToName.
		assertTrue(list_reply.contains("\"ToID\":\"0\",\"ToName\":null,\"ReplyContent\":\"收到\""));
		// A reply stores the replied-to commenter's id and name.
		assertTrue(list_reply.contains("\"ToID\":\"13800000004\",\"ToName\":\"敏姐\",\"ReplyContent\":\"谢谢\""));
	}

	@Test
	public void delete_own_comment_after_confirming() throws Exception {
		open_list();
		AnnounceDetailActivity detail = open_detail();
		ListView comments = (ListView) detail.findViewById(R.id.announce_detail_comment_list);
		comments.performItemClick(null, 1, 0); // 阿伟's own comment
		Intent ask = shadowOf(detail).getNextStartedActivity();
		DeleteCommentDialog dialog = Robolectric.buildActivity(DeleteCommentDialog.class, ask).setup().get();
		dialog.findViewById(R.id.btn_delete_comment_cancel).performClick();
		// Cancel gives RESULT_CANCELED; the dialog is built again from the same intent because the
		// first one has finished.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		dialog = Robolectric.buildActivity(DeleteCommentDialog.class, ask).setup().get();
		dialog.findViewById(R.id.btn_delete_comment_confirm).performClick();
		// Only the confirming result is delivered to the detail screen.
		shadowOf(detail).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter().getCount() == 1;
			}
		});
		assertEquals("1", text(detail, R.id.announce_detail_comment_number));
		// The server's list no longer carries the deleted comment.
		assertFalse(post("get_announce_list", "").contains("\"CommentID\":\"2\""));
	}

	@Test
	public void tapping_a_picture_shows_it_full_size() throws Exception {
		open_list();
		AnnounceDetailActivity detail = open_detail();
		ViewGroup grid = (ViewGroup) detail.findViewById(R.id.gridview_detail);
		waitForPictures(grid);
		// The second picture is tapped once both pictures are loaded.
		image(grid.getChildAt(1)).performClick();
		Intent started = shadowOf(detail).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		// The started intent is written to a parcel to measure its size.
		started.writeToParcel(parcel, 0);
		assertTrue(parcel.dataSize() < 4096); // a camera photo in the Intent would pass the binder limit
		SingleImageActivity single = Robolectric.buildActivity(SingleImageActivity.class, started).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) single.findViewById(R.id.single_image_view)).getDrawable();
		assertEquals(64, shown.getBitmap().getWidth()); // the full picture, not the thumbnail
	}

	@Test
	public void detail_with_a_missing_picture_shows_the_one_that_came() throws Exception {
		open_list();
		// Tapping the first row puts the announcement into the intent as a string array.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		String[] announce = intent.getStringArrayExtra("single_announce_list");
		// Element 5 carries the second picture's file name; it is replaced with a name the server
		// has no file for.
		announce[5] = announce[5].replace("notice-1-b.jpg", "missing.jpg");
		intent.putExtra("single_announce_list", announce);
		AnnounceDetailActivity detail = Robolectric.buildActivity(AnnounceDetailActivity.class, intent).setup().get();
		final ViewGroup grid = (ViewGroup) detail.findViewById(R.id.gridview_detail);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the picture that loaded is shown, as one grid cell with a decoded bitmap.
				return grid.getChildCount() == 1 && image(grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void leaving_before_the_list_reply_or_before_creation() throws Exception {
		new FragmentAnnounce().setUserVisibleHint(false); // as a pager does before adding it
		open_list();
		FragmentAnnounce fragment = (FragmentAnnounce) main.getSupportFragmentManager().findFragmentByTag("announce_fragment");
		final Throwable[] crash = new Throwable[1];
		// Background threads cannot fail a JUnit test directly, so the default handler records any
		// crash; finally puts the old handler back for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			fragment.onActivityResult(FragmentAnnounce.REQUEST_CODE_COMMENT, Activity.RESULT_OK, null); // asks for the list again
			main.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			// The fragment is removed at once, before the list reply can arrive.
			main.getSupportFragmentManager().executePendingTransactions();
			// 75 rounds of 20 ms give about 1.5 seconds of idling.
			for (int i = 0; i < 75; i++) { // the reply comes while the fragment is gone
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// No thread threw while the reply landed after the fragment was gone.
		assertNull(crash[0]);
	}

	private void open_list() throws Exception {
		// Without a login, the info tab would start the login prompt instead of showing the list.
		login("13800000001", "123456");
		main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tabinfo).performClick();
		list = (ListView) main.findViewById(R.id.announce_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getCount counts the adapter's three announcements; getChildCount above 0 means
				// rows are laid out.
				return list.getCount() == 3 && list.getChildCount() > 0;
			}
		});
	}

	/** Taps the first announcement and starts the detail screen it asks for. */
	private AnnounceDetailActivity open_detail() {
		// Consumes the next started intent, so each call needs its own tap before it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return Robolectric.buildActivity(AnnounceDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static void like(final AnnounceDetailActivity detail, final String count) throws Exception {
		// count is the like number expected after this tap toggles the like.
		detail.findViewById(R.id.announce_list_like_ll).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.announce_detail_like_number).equals(count);
			}
		});
	}

	private static void send(final AnnounceDetailActivity detail, EditCommentActivity edit, String content, final int count) throws Exception {
		((EditText) edit.findViewById(R.id.add_comment_announce)).setText(content);
		// The editor must finish on send; its result intent is then fed to the detail screen,
		// which posts the comment.
		edit.findViewById(R.id.btn_send_comment).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the detail screen's comment count equals count.
				return text(detail, R.id.announce_detail_comment_number).equals(String.valueOf(count));
			}
		});
	}

	private static void waitForPictures(final ViewGroup grid) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for two cells, with the second cell's image decoded to a bitmap.
				return grid.getChildCount() == 2 && image(grid.getChildAt(1)).getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	private static ImageView image(View cell) {
		return (ImageView) cell.findViewById(R.id.announce_item_image);
	}

	private static String comment(AnnounceDetailActivity detail, int position) {
		ListView comments = (ListView) detail.findViewById(R.id.announce_detail_comment_list);
		// Builds the row from the adapter rather than the screen, so rows not laid out can still
		// be read.
		View row = comments.getAdapter().getView(position, null, comments);
		return text(row, R.id.comment_item_title) + text(row, R.id.comment_item_content);
	}

	/** Calls the server as the logged-in agent, outside the app; gives the reply URL-decoded. */
	private static String post(String path, String fields) throws Exception {
		// https to the address AppTest points the app at.
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + HtaApplication.CURRENT_URL + "/sales_server/" + path).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// Form body with the agent's mobile and the current session token; extra fields follow the
		// "&", and empty fields leave a trailing "&".
		out.write(("user_mobile=13800000001&user_token=" + HtaApplication.getInstance().getToken() + "&" + fields).getBytes("utf-8"));
		out.close();
		// The "\A" delimiter makes Scanner read the whole reply as one token, and decoding lets
		// Chinese text be matched as typed; an empty body makes next throw.
		return URLDecoder.decode(new Scanner(c.getInputStream(), "utf-8").useDelimiter("\\A").next(), "utf-8");
	}
}
