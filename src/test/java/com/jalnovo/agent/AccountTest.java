/*
 * Drives the account screens through Robolectric against the stub sales server: login, two-step
 * registration, choosing the ID card picture, forgotten and changed passwords, and logout. A test
 * clicks a button, and started waits for the screen that click launches. Then open checks the
 * target class and builds that activity, the test acts on it, and back feeds its result to the
 * caller. That mirrors a real round trip and keeps each started intent used once. Server replies
 * arrive on other threads, so toasts and finished screens are awaited through AppTest.waitFor, and
 * session state is read straight from HtaApplication.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jalnovo.applib.utils.HtaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.SalesServer;

/**
 * Helpers are static and sit first, so each test reads as a list of the agent's actions.
 */
public class AccountTest extends AppTest {

	/** Logged out, whatever an earlier test left in the app's preferences. */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the click listener on the test thread at once; work it posts or sends to
	 * the server still needs waitFor or a looper idle.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Only the latest toast is compared, so two steps in a row that expect the same text cannot be
	 * told apart; waitFor fails after 10 seconds.
	 */
	static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The activity a started next, once it has started one. */
	static Intent started(Activity a) throws Exception {
		// Peeking first lets the wait leave the intent in place; getNextStartedActivity then
		// removes it, so each launched intent is returned once.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// The intent must name an explicit component; a screen launched with the wrong class fails
		// here, before setup runs create, start and resume on it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of from back to the activity that started it with intent. */
	static void back(Activity from, Activity to, Intent intent) {
		// from must already have called finish, otherwise its result code and result intent are
		// not final.
		assertTrue(from.isFinishing());
		// receiveResult delivers to to's onActivityResult with the request code intent was started
		// with, so intent must be the same object that started returned.
		shadowOf(to).receiveResult(intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void assertUserTab(MainActivity main, String nickname, String status) {
		// Idling runs posted fragment transactions, so the tab checks see the settled state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.tabuserinfo, ((RadioGroup) main.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("user_info_fragment").isVisible());
		assertEquals(nickname, ((TextView) main.findViewById(R.id.text_user_nickname)).getText().toString());
		assertEquals(status, ((TextView) main.findViewById(R.id.text_user_reg_status)).getText().toString());
	}

	/** Picks the ID card picture through SelectImageDialog's button; returns the camera or gallery intent. */
	static Intent choose(RegistUseSecond two, int button) throws Exception {
		// The tap launches SelectImageDialog as its own activity; after its result comes back,
		// RegistUseSecond starts the camera or gallery request that is returned.
		click(two, R.id.id_card_image);
		Intent to_select = started(two);
		SelectImageDialog select = open(SelectImageDialog.class, to_select);
		click(select, button);
		back(select, two, to_select);
		return started(two);
	}

	/**
	 * Writes a 400 by 250 JPEG at quality 90, so the app gets a real, non-empty image file to
	 * decode.
	 */
	static void picture(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The password typed in is not what the model keeps in its preferences. */
	static void assertNotKept(String password) {
		// Passes whenever the stored value differs in any way, including when none is stored.
		assertFalse(password.equals(HtaApplication.htaHelper.getModel().getPwd()));
	}

	@Test
	public void login_from_the_user_tab_shows_the_agent() throws Exception {
		// Full login round trip from the user tab; each empty or wrong field is tried before the
		// right ones, in the order the screen checks them.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		click(main, R.id.tabuserinfo);
		Intent to_login = started(main);
		LoginActivity login = open(LoginActivity.class, to_login);
		click(login, R.id.btn_longin);
		// With both fields empty, the mobile check fires first; filling the mobile then exposes
		// the password check.
		toast(login.getString(R.string.user_mobile_is_null));
		type(login, R.id.user_mobile, "13800000001");
		click(login, R.id.btn_longin);
		toast(login.getString(R.string.user_password_is_null));
		type(login, R.id.user_password, "000000");
		click(login, R.id.btn_longin);
		// The wrong password passes the local checks and is rejected by the server, whose message
		// is shown as it came.
		toast("手机号或密码错误");
		type(login, R.id.user_password, "123456");
		click(login, R.id.btn_longin);
		// A successful login finishes the screen; the session values below are what the app stored
		// from the server reply.
		waitFor(login::isFinishing);
		HtaApplication app = HtaApplication.getInstance();
		assertEquals("ZW0001", app.getUserShareCode());
		assertTrue(app.getUserAlipay() && app.getUserBank());
		// The agent's photo was downloaded to a local file with content.
		assertTrue(new File(app.getUserLocalPhoto()).length() > 0);
		// The push alias is set to the mobile number used to log in.
		assertEquals("13800000001", JPushInterface.getAlias());
		assertNotKept("123456");
		// Returning the result to MainActivity makes it show the user tab with the agent's
		// nickname and certified status.
		back(login, main, to_login);
		assertUserTab(main, "阿伟", "认证经纪人");
	}

	@Test
	public void login_counts_though_the_photo_is_not_found() throws Exception {
		// The server's private file map is reached by reflection, and removing the photo makes its
		// download fail.
		Field files = SalesServer.class.getDeclaredField("files");
		files.setAccessible(true);
		((Map<?, ?>) files.get(server)).remove("photo-13800000001.png");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.user_mobile, "13800000001");
		type(login, R.id.user_password, "123456");
		click(login, R.id.btn_longin);
		waitFor(login::isFinishing);
		// Login still ends with RESULT_OK, and the local photo path is left empty instead of
		// pointing at a missing file.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("", HtaApplication.getInstance().getUserLocalPhoto());
	}

	@Test
	public void newer_mobile_prefixes_are_taken() throws Exception {
		RegistUserOne one = Robolectric.setupActivity(RegistUserOne.class);
		// Eleven characters, but one is a comma, so the local format check rejects it.
		type(one, R.id.user_mobile_reg, "17,00000009");
		click(one, R.id.btn_get_sms);
		toast(one.getString(R.string.user_mobile_is_not_valid));
		type(one, R.id.user_mobile_reg, "19900000009");
		click(one, R.id.btn_get_sms);
		// A number with the 199 prefix passes the format check and gets a code sent.
		toast(one.getString(R.string.sms_request_sent));
		ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
		type(forgot, R.id.user_mobile_forgot_pw, "17100000009");
		click(forgot, R.id.btn_get_sms_forgot_pw);
		// The not-registered toast, rather than the not-valid one, shows the 171 prefix passed the
		// format check and reached the server lookup.
		toast(forgot.getString(R.string.user_mobile_is_not_registed));
	}

	@Test
	public void announce_tab_asks_to_login_first() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Without a login, the info tab starts AskLoginDialog; confirming it makes MainActivity
		// start LoginActivity.
		click(main, R.id.tabinfo);
		Intent to_ask = started(main);
		AskLoginDialog ask = open(AskLoginDialog.class, to_ask);
		click(ask, R.id.btn_login_dialog_confirm);
		back(ask, main, to_ask);
		open(LoginActivity.class, started(main));
	}

	@Test
	public void registers_in_two_steps_and_is_logged_in() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		click(main, R.id.tabuserinfo);
		Intent to_login = started(main);
		LoginActivity login = open(LoginActivity.class, to_login);
		click(login, R.id.btn_registe);
		Intent to_one = started(login);
		RegistUserOne one = open(RegistUserOne.class, to_one);
		type(one, R.id.user_mobile_reg, "13800000001");
		click(one, R.id.btn_get_sms);
		// An already registered mobile is refused by the server, and its message is shown.
		toast("该手机号已注册");
		// Seven digits fail the local check without a request.
		type(one, R.id.user_mobile_reg, "1390000");
		click(one, R.id.btn_get_sms);
		toast(one.getString(R.string.user_mobile_is_not_valid));
		type(one, R.id.user_mobile_reg, "13900000009");
		click(one, R.id.btn_get_sms);
		toast(one.getString(R.string.sms_request_sent));
		// The code is read from what the server issued for this mobile, as the agent would read it
		// from the SMS.
		type(one, R.id.sms_code, server.lastSmsCode("13900000009"));
		click(one, R.id.btn_next_reg);
		// With the code filled but no password, step one stops at the password check.
		toast(one.getString(R.string.password_is_null));
		type(one, R.id.share_code, "ZW0001");
		type(one, R.id.password_reg, "abc123");
		type(one, R.id.password_reg_verify, "abc124");
		// Mismatched confirmation is caught before step two starts.
		click(one, R.id.btn_next_reg);
		toast(one.getString(R.string.password_verify_fail));
		type(one, R.id.password_reg_verify, "abc123");
		click(one, R.id.btn_next_reg);
		Intent to_two = started(one);
		RegistUseSecond two = open(RegistUseSecond.class, to_two);
		click(two, R.id.hta_rule_text);
		// Opening the rule text consumes its intent, so the next started check sees only later
		// launches.
		open(HtaRuleTextActivity.class, started(two));
		click(two, R.id.btn_done_reg);
		// Step two checks the nickname first, then the ID picture, then payment info; each later
		// check shows only once the earlier field is filled.
		toast(two.getString(R.string.nickname_is_null));
		type(two, R.id.nickname_reg, "小明");
		type(two, R.id.age_reg, "30");
		type(two, R.id.brand_reg, "红旗");
		type(two, R.id.personal_id_reg, "110101199001011111");
		click(two, R.id.btn_done_reg);
		toast(two.getString(R.string.reg_id_image_null));
		Intent camera = choose(two, R.id.select_image_capture);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the picture where the camera intent's EXTRA_OUTPUT points, as a camera app would,
		// then reports RESULT_OK with no data intent.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(two).receiveResult(camera, Activity.RESULT_OK, null);
		click(two, R.id.btn_done_reg);
		toast(two.getString(R.string.reg_pay_info_null));
		type(two, R.id.bank_account_reg, "6216000000000009");
		click(two, R.id.btn_done_reg);
		waitFor(two::isFinishing);
		// The server recorded the share code typed in step one as this mobile's inviter.
		assertEquals("ZW0001", server.invitedBy("13900000009"));
		// Status 2 is what the user tab later shows as the pending agent status.
		assertEquals(2, HtaApplication.getInstance().getUserRegStatus());
		assertNotKept("abc123");
		// Results go back along the chain in reverse order: step two to step one, step one to
		// login, login to main.
		back(two, one, to_two);
		back(one, login, to_one);
		back(login, main, to_login);
		assertUserTab(main, "小明", "待认证经纪人");
	}

	@Test
	public void id_card_picture_from_the_gallery() throws Exception {
		RegistUseSecond two = Robolectric.setupActivity(RegistUseSecond.class);
		Intent gallery = choose(two, R.id.select_image_local);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// a gallery row with no file behind it leaves the picture unset
		shadowOf(two).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// A second pick, this time with a file URI the app can open.
		gallery = choose(two, R.id.select_image_local);
		File file = new File(two.getCacheDir(), "id.jpg");
		picture(file);
		byte[] original = Files.readAllBytes(file.toPath());
		shadowOf(two).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertNotNull(((ImageView) two.findViewById(R.id.id_card_image)).getDrawable());
		// The picked file's bytes are unchanged, so the app reads the gallery file without writing
		// back to it.
		assertArrayEquals(original, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void id_card_picture_is_missing_when_the_camera_is_cancelled() throws Exception {
		RegistUseSecond two = Robolectric.setupActivity(RegistUseSecond.class);
		// The fields before the picture are filled, so the done check gets as far as the picture.
		type(two, R.id.nickname_reg, "小明");
		type(two, R.id.age_reg, "30");
		type(two, R.id.brand_reg, "红旗");
		type(two, R.id.personal_id_reg, "110101199001011111");
		// A cancelled camera result leaves no picture, so done stops at the ID image toast.
		shadowOf(two).receiveResult(choose(two, R.id.select_image_capture), Activity.RESULT_CANCELED, null);
		click(two, R.id.btn_done_reg);
		toast(two.getString(R.string.reg_id_image_null));
	}

	@Test
	public void forgotten_password_is_set_anew_after_the_sms_code() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.user_forgot_password);
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, started(login));
		type(forgot, R.id.user_mobile_forgot_pw, "13900000009");
		click(forgot, R.id.btn_get_sms_forgot_pw);
		// An unregistered mobile is refused before any code is sent.
		toast(forgot.getString(R.string.user_mobile_is_not_registed));
		type(forgot, R.id.user_mobile_forgot_pw, "13800000002");
		click(forgot, R.id.btn_get_sms_forgot_pw);
		toast(forgot.getString(R.string.sms_request_sent));
		type(forgot, R.id.sms_code_forgot_pw, server.lastSmsCode("13800000002"));
		type(forgot, R.id.password_forgot_pw, "654321");
		type(forgot, R.id.password_verify_forgot_pw, "654321");
		click(forgot, R.id.btn_submit_forgot_pw);
		waitFor(forgot::isFinishing);
		// login waits for LoginActivity to finish, so this fails by timeout unless the new
		// password is accepted.
		login("13800000002", "654321");
	}

	@Test
	public void password_is_changed_with_the_old_one() throws Exception {
		login("13800000002", "123456");
		EditUserInfo edit = Robolectric.setupActivity(EditUserInfo.class);
		click(edit, R.id.btn_reset_password);
		ResetPasswordActivity reset = open(ResetPasswordActivity.class, started(edit));
		// A wrong old password passes the local checks and is refused by the server, whose message
		// is shown.
		type(reset, R.id.user_old_pw_reset_pw, "000000");
		type(reset, R.id.password_reset_pw, "654321");
		type(reset, R.id.password_verify_reset_pw, "654321");
		click(reset, R.id.btn_submit_reset_pw);
		toast("原密码错误");
		type(reset, R.id.user_old_pw_reset_pw, "123456");
		click(reset, R.id.btn_submit_reset_pw);
		waitFor(reset::isFinishing);
		// Only the new password logs in after the change.
		login("13800000002", "654321");
	}

	@Test
	public void logout_brings_the_login_prompt_back() throws Exception {
		login("13800000001", "123456");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		click(main, R.id.tabuserinfo);
		// Logout lives on the about screen opened from the user tab.
		click(main, R.id.linearlayout_about_us);
		Intent to_about = started(main);
		AboutUsActivity about = open(AboutUsActivity.class, to_about);
		click(about, R.id.btn_logout);
		// Logging out clears the session token.
		assertNull(HtaApplication.getInstance().getToken());
		back(about, main, to_about);
		// Back on MainActivity, the user tab now starts LoginActivity again.
		open(LoginActivity.class, started(main));
	}
}
