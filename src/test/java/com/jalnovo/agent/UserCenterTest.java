/*
 * Robolectric tests for the user tab and the screens it opens: profile display, certification,
 * profile and photo editing, pay account, share code, about and version check, and the gate for
 * uncertified agents. The class runs in native graphics mode so views draw real pixels and
 * pictures can be compared by colour. A test logs in a seeded agent, opens the tab, then follows
 * each started intent by hand: open() builds the next screen from the intent its opener started,
 * and answer() hands that screen's result back. Pictures are written as one-colour PNG files, so
 * shown() can check which picture a view displays by its centre pixel.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovo.agent.update.VersionUpdateActivity;
import com.jalnovo.applib.utils.HtaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user tab and the screens it opens, for a logged-in agent. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCenterTest extends AppTest {

	@Test
	public void user_tab_shows_nickname_status_and_round_photo() throws Exception {
		MainActivity main = tab("13800000001");
		assertEquals("阿伟", text(main, R.id.text_user_nickname));
		assertEquals("认证经纪人", text(main, R.id.text_user_reg_status));
		View photo = main.findViewById(R.id.photo);
		// The photo view is drawn into a bitmap of its own size to see what the round clip leaves.
		Bitmap drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(drawn));
		// A transparent corner shows that the photo is clipped to a round shape.
		assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
		int own = BitmapFactory.decodeFile(HtaApplication.getInstance().getUserLocalPhoto()).getPixel(0, 0);
		// This compares the drawn centre with the stored photo's top-left pixel, so it holds when
		// the seeded photo has the same colour at both points.
		assertEquals(own, drawn.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
	}

	@Test
	public void certification_needs_id_picture_and_pay_account() throws Exception {
		final MainActivity main = tab("13800000003");
		// The certification status arrives after loading, so the test waits for the uncertified
		// text before tapping it.
		waitFor(() -> "未认证经纪人".equals(text(main, R.id.text_user_reg_status)));
		main.findViewById(R.id.text_user_reg_status).performClick();
		final InnerRegist reg = open(main, InnerRegist.class);
		View done = reg.findViewById(R.id.btn_inner_reg_done);
		// Dialogs already shown are counted so the test can prove a failed check opens no new
		// dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		done.performClick();
		// The checks fire in a fixed order: ID number, then ID picture, then pay account; each
		// toast appears only once the earlier fields are filled.
		assertToast(reg, R.string.reg_id_info_null);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		((EditText) reg.findViewById(R.id.inner_id_num)).setText("110101198301011234");
		done.performClick();
		assertToast(reg, R.string.reg_id_image_null);
		reg.findViewById(R.id.image_inner_reg).performClick();
		takePicture(reg, Color.BLUE);
		done.performClick();
		assertToast(reg, R.string.reg_pay_info_null);
		((EditText) reg.findViewById(R.id.inner_bank_account)).setText("6217000000000003");
		done.performClick();
		waitFor(reg::isFinishing);
		// The main screen updates the status from the result of the certification screen, which
		// shows as pending review.
		answer(main, reg);
		assertEquals("待认证经纪人", text(main, R.id.text_user_reg_status));
		// After the server certifies the agent, switching away from the user tab and back makes
		// the tab reload the status.
		server.certify("13800000003");
		main.findViewById(R.id.tabcar).performClick();
		main.findViewById(R.id.tabuserinfo).performClick();
		waitFor(() -> "认证经纪人".equals(text(main, R.id.text_user_reg_status)));
	}

	@Test
	public void edit_profile_reaches_server_and_user_tab() throws Exception {
		MainActivity main = tab("13800000001");
		main.findViewById(R.id.photo).performClick();
		final EditUserInfo edit = open(main, EditUserInfo.class);
		EditText nick = (EditText) edit.findViewById(R.id.edit_nickname_content);
		EditText brand = (EditText) edit.findViewById(R.id.edit_brand_content);
		View done = edit.findViewById(R.id.btn_done_edit);
		// An empty nickname and then an empty brand are each rejected with their own toast before
		// anything is saved.
		nick.setText("");
		done.performClick();
		assertToast(edit, R.string.nickname_is_null);
		nick.setText("伟哥");
		brand.setText("");
		done.performClick();
		assertToast(edit, R.string.brand_is_null);
		brand.setText("奥迪");
		((EditText) edit.findViewById(R.id.edit_userinfo_content)).setText("新简介");

		select(edit, R.id.select_image_local);
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = new File(edit.getCacheDir(), "picked.png");
		save(picked, Color.GREEN);
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The gallery picture replaces the shown photo; shown() reads the green fill from the
		// centre.
		assertEquals(Color.GREEN, shown((ImageView) edit.findViewById(R.id.user_photo)));

		select(edit, R.id.select_image_capture);
		takePicture(edit, Color.WHITE);
		edit.findViewById(R.id.user_photo).performClick();
		// Tapping the photo after a later camera pick must show the camera picture full screen, so
		// the newest pick replaces the older one.
		SingleLocalImageActivity single = open(edit, SingleLocalImageActivity.class);
		assertEquals(Color.WHITE, shown((ImageView) single.findViewById(R.id.single_image_view)));

		done.performClick();
		waitFor(edit::isFinishing);
		answer(main, edit);
		assertEquals("伟哥", text(main, R.id.text_user_nickname));
		// The main screen takes both the new nickname and the new photo from the edit screen's
		// result.
		assertEquals(Color.WHITE, shown((ImageView) main.findViewById(R.id.photo)));
		// The test relies on a fresh login to reload the profile, so these values prove the edits
		// reached the server; the remote photo path shows an uploaded file.
		login("13800000001", "123456");
		assertEquals("伟哥", HtaApplication.getInstance().getUserNick());
		assertEquals("奥迪", HtaApplication.getInstance().getUserBrand());
		assertEquals("新简介", HtaApplication.getInstance().getUserInfo());
		assertTrue(HtaApplication.getInstance().getUserRemotePhoto().contains("/files/upload-"));
	}

	@Test
	public void photo_picks_keep_the_original_and_survive_odd_answers() throws Exception {
		login("13800000001", "123456");
		ActivityController<EditUserInfo> controller = Robolectric.buildActivity(EditUserInfo.class).setup();
		EditUserInfo edit = controller.get();
		File picked = new File(edit.getCacheDir(), "picked.png");
		save(picked, Color.GREEN);
		// The picked file's bytes are kept so the test can prove handling the pick leaves the
		// gallery file untouched.
		byte[] original = Files.readAllBytes(picked.toPath());
		select(edit, R.id.select_image_local);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		assertArrayEquals(original, Files.readAllBytes(picked.toPath()));
		// a gallery answer without a file path leaves the photo as it was
		select(edit, R.id.select_image_local);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The earlier green pick is still shown after the unreadable answer.
		assertEquals(Color.GREEN, shown((ImageView) edit.findViewById(R.id.user_photo)));
		// the camera answers after the screen was recreated
		select(edit, R.id.select_image_capture);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		save(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.WHITE);
		// The capture file is written before recreation; the new instance must still know the
		// target path and read it when given the camera result with null data.
		edit = controller.recreate().get();
		edit.onActivityResult(EditUserInfo.REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);
		assertEquals(Color.WHITE, shown((ImageView) edit.findViewById(R.id.user_photo)));
	}

	@Test
	public void certification_id_picture_must_really_be_taken() throws Exception {
		login("13800000003", "123456");
		ActivityController<InnerRegist> controller = Robolectric.buildActivity(InnerRegist.class).setup();
		InnerRegist reg = controller.get();
		((EditText) reg.findViewById(R.id.inner_id_num)).setText("110101198301011234");
		((EditText) reg.findViewById(R.id.inner_bank_account)).setText("6217000000000003");
		reg.findViewById(R.id.image_inner_reg).performClick();
		// A cancelled camera answer must not count as a taken picture, so submitting with the
		// other fields filled still shows the missing-picture toast.
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		reg.findViewById(R.id.btn_inner_reg_done).performClick();
		assertToast(reg, R.string.reg_id_image_null);
		// the camera answers after the screen was recreated
		reg.findViewById(R.id.image_inner_reg).performClick();
		Intent camera = shadowOf(reg).getNextStartedActivity();
		save(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
		reg = controller.recreate().get();
		reg.onActivityResult(InnerRegist.REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);
		assertEquals(Color.BLUE, shown((ImageView) reg.findViewById(R.id.image_inner_reg)));
	}

	@Test
	public void share_code_offline_without_photo_still_shows_nickname_and_code() throws Exception {
		login("13800000001", "123456");
		// An empty local photo path and no active network must not keep the nickname and code from
		// showing.
		HtaApplication.getInstance().setUserLocalPhoto("");
		ConnectivityManager connectivity = (ConnectivityManager) HtaApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MySharecodeActivity share = Robolectric.setupActivity(MySharecodeActivity.class);
		assertEquals("阿伟", text(share, R.id.usernick_sharecode));
		assertEquals("ZW0001", text(share, R.id.code_sharecode));
	}

	@Test
	public void pay_account_is_read_checked_and_updated() throws Exception {
		MainActivity main = tab("13800000004");
		main.findViewById(R.id.photo).performClick();
		EditUserInfo edit = open(main, EditUserInfo.class);
		// The pay account screen loads its data before showing it; the wait ends when the bank
		// account field holds the expected number.
		final UpdatePayAccountActivity pay = payAccount(edit, "6225000000000004");
		assertEquals("赵敏", text(pay, R.id.update_alipay_name));
		assertEquals("zhaomin@example.com", text(pay, R.id.update_alipay_account));
		Spinner bank = (Spinner) pay.findViewById(R.id.update_bank);
		// The spinner's position selects the saved bank in the list.
		assertEquals(4, bank.getSelectedItemPosition());
		((EditText) pay.findViewById(R.id.update_alipay_account)).setText("");
		((EditText) pay.findViewById(R.id.update_bank_account)).setText("");
		pay.findViewById(R.id.btn_update_pay_account_done).performClick();
		// Clearing both accounts leaves no pay method, which is rejected.
		assertToast(pay, R.string.reg_pay_info_null);
		bank.setSelection(1);
		((EditText) pay.findViewById(R.id.update_bank_account)).setText("6222000000000004");
		pay.findViewById(R.id.btn_update_pay_account_done).performClick();
		waitFor(pay::isFinishing);
		// Leaving the online account empty turns that method off while the bank method stays on.
		assertFalse(HtaApplication.getInstance().getUserAlipay());
		assertTrue(HtaApplication.getInstance().getUserBank());
		UpdatePayAccountActivity again = payAccount(edit, "6222000000000004");
		// Reopening reads the saved state back: the chosen bank position and an empty online
		// account.
		assertEquals(1, ((Spinner) again.findViewById(R.id.update_bank)).getSelectedItemPosition());
		assertEquals("", text(again, R.id.update_alipay_account));
	}

	@Test
	public void share_code_shows_nickname_code_and_photo() throws Exception {
		MainActivity main = tab("13800000001");
		main.findViewById(R.id.linearlayout_user_sharecode).performClick();
		MySharecodeActivity share = open(main, MySharecodeActivity.class);
		assertEquals("阿伟", text(share, R.id.usernick_sharecode));
		assertEquals("ZW0001", text(share, R.id.code_sharecode));
		int own = BitmapFactory.decodeFile(HtaApplication.getInstance().getUserLocalPhoto()).getPixel(0, 0);
		assertEquals(own, shown((ImageView) share.findViewById(R.id.sharecode_user_photo)));
	}

	@Test
	public void about_us_shows_version_texts_and_update_check() throws Exception {
		MainActivity main = tab("13800000001");
		main.findViewById(R.id.linearlayout_about_us).performClick();
		AboutUsActivity about = open(main, AboutUsActivity.class);
		assertEquals("示例平台经纪人版本V1.0", text(about, R.id.text_version_about_us));
		// The three arrays are parallel: each row opens the screen at the same index, whose title
		// must be the string at that index.
		int[] rows = { R.id.law_detail_ll, R.id.help_feedback_ll, R.id.contact_us_ll };
		int[] titles = { R.string.text_screen_law_title, R.string.text_screen_help_title, R.string.text_screen_contact_title };
		Class<?>[] screens = { LawTextActivity.class, HelpTextActivity.class, ContactUsActivity.class };
		for (int i = 0; i < rows.length; i++) {
			about.findViewById(rows[i]).performClick();
			Activity screen = open(about, screens[i].asSubclass(Activity.class));
			assertEquals(about.getString(titles[i]), text(screen, R.id.text_screen_title));
		}
		about.findViewById(R.id.check_version_ll).performClick();
		final VersionUpdateActivity update = open(about, VersionUpdateActivity.class);
		final View download = update.findViewById(R.id.btn_version_update_download);
		// The download button appears only once the version check has answered.
		waitFor(() -> download.getVisibility() == View.VISIBLE);
		assertEquals("发现新版本V1.1", text(update, R.id.text_version_update_info));
		download.performClick();
		// The download starts a view of the update file's URL.
		assertTrue(shadowOf(update).getNextStartedActivity().getDataString().endsWith("/files/agent-1.1.apk"));

		// Setting the installed version name to the newest version makes a new check report that
		// no update is needed.
		shadowOf(update.getPackageManager()).getInternalMutablePackageInfo(update.getPackageName()).versionName = "1.1";
		final VersionUpdateActivity newest = Robolectric.setupActivity(VersionUpdateActivity.class);
		waitFor(() -> "已是最新版本".equals(text(newest, R.id.text_version_update_info)));
	}

	@Test
	public void agent_not_certified_is_stopped_at_the_gates() throws Exception {
		MainActivity main = tab("13800000002");
		int[] rows = { R.id.linearlayout_submit_order, R.id.linearlayout_my_payment, R.id.linearlayout_bonus,
				R.id.linearlayout_user_rank, R.id.linearlayout_user_sharecode };
		for (int row : rows) {
			main.findViewById(row).performClick();
			Dialog dlg = ShadowDialog.getLatestDialog();
			assertEquals("您审核未通过\n请通过审核后再试", ((TextView) dlg.findViewById(R.id.alert_text)).getText().toString());
			dlg.findViewById(R.id.alert_confirm).performClick();
			assertFalse(dlg.isShowing());
		}
		// One check after the loop covers all five taps: none of them started a screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Logs in and shows the user tab. */
	private static MainActivity tab(String mobile) throws Exception {
		login(mobile, "123456");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tabuserinfo).performClick();
		// Running the main looper completes the tab switch before the tab's views are used.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Starts the screen from opened last, as Android would. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Takes the oldest unread started intent and fails if it targets another class; with none
		// queued, the component lookup throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void answer(Activity from, Activity to) {
		// The receiving shadow matches the result to the request by the intent it started, which
		// is why open() builds each screen from that same intent.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	private static void select(EditUserInfo edit, int button) {
		// The capture button opens the source chooser; after its result the edit screen starts the
		// gallery or camera intent, which the caller reads next.
		edit.findViewById(R.id.btn_capture_edit).performClick();
		SelectImageDialog select = open(edit, SelectImageDialog.class);
		select.findViewById(button).performClick();
		answer(edit, select);
	}

	/** The camera: writes a picture where the started capture intent asks, and reports success. */
	private static void takePicture(Activity from, int color) throws Exception {
		Intent camera = shadowOf(from).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		save(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
		// A capture answer with EXTRA_OUTPUT carries no data, so the screen must read the file it
		// asked for.
		shadowOf(from).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void save(File file, int color) throws Exception {
		// A 64x48 picture filled with one colour lets any pixel identify it; PNG is lossless, so
		// the colour survives exactly and the quality argument has no effect.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static UpdatePayAccountActivity payAccount(EditUserInfo edit, final String bank_account) throws Exception {
		edit.findViewById(R.id.btn_update_pay_account).performClick();
		final UpdatePayAccountActivity pay = open(edit, UpdatePayAccountActivity.class);
		// The field shows the expected account only after the screen has loaded its data.
		waitFor(() -> bank_account.equals(text(pay, R.id.update_bank_account)));
		return pay;
	}

	/** The centre colour of the picture a view shows. */
	private static int shown(ImageView view) {
		// Works only for a BitmapDrawable; any other drawable fails the cast. For a 64x48 picture
		// it reads pixel (32, 24).
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static void assertToast(Activity activity, int text) {
		// Only the latest toast is compared, so an earlier toast in the same step goes unchecked.
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}
}
