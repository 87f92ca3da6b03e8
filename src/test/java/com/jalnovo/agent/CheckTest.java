/*
 * Robolectric tests for the daily check-in screen. Most tests log in a seeded agent, open the
 * screen through the main header's check-in button, then read the run count, month label, action
 * button and calendar cells. Expected dates are computed from the device clock at run time, so the
 * checked cells shift with the day the suite runs. The last test builds a calendar card directly
 * to check a run that crosses a month end.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.jalnovo.agent.adapter.CalendarViewAdapter;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckTest extends AppTest {

	/**
	 * Calendar.add rolls the month and year over as needed, so on March 1, daysAgo(1) gives the
	 * last day of February. The month is stored 1-based because Calendar.MONTH counts from 0.
	 */
	private static CustomDate daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** "N月" of the month offset months from this one. */
	private static String month(int offset) {
		// add also moves the year, so in January an offset of -1 yields "12月".
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, offset);
		return (c.get(Calendar.MONTH) + 1) + "月";
	}

	/**
	 * The adapter is cast without a runtime check of its item type, hence the suppression; the
	 * first entry of its item array is the card the tests query.
	 */
	@SuppressWarnings("unchecked")
	private static CalendarCard card(CheckActivity check) {
		return ((CalendarViewAdapter<CalendarCard>) ((ViewPager) check.findViewById(R.id.vp_calendar)).getAdapter()).getAllItems()[0];
	}

	/** Logs in, taps the check-in button in the main screen's header and opens the screen it starts. */
	private static CheckActivity open(String mobile) throws Exception {
		login(mobile, "123456");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.header_check).performClick();
		// The screen is built from the intent the main screen started, as Android would launch it.
		CheckActivity check = Robolectric.buildActivity(CheckActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The calendar adapter is not there as soon as setup returns; card() casts it, so calling
		// it before this wait could throw on a null adapter.
		waitFor(() -> ((ViewPager) check.findViewById(R.id.vp_calendar)).getAdapter() != null);
		return check;
	}

	/**
	 * A negative drag distance pulls the pages left, so a positive pages value moves toward the
	 * next page and a negative one toward the previous page. On a 480-pixel pager, 0.7 drags by
	 * -336 pixels, which is past half a page.
	 */
	private static void swipe(ViewPager pager, float pages) {
		pager.beginFakeDrag();
		pager.fakeDragBy(-pages * pager.getWidth());
		pager.endFakeDrag();
	}

	@Test
	public void shows_the_current_run() throws Exception {
		// This agent's seeded run is three days ending yesterday, so the label shows yesterday's
		// month; on the first of a month that is the previous month.
		CheckActivity check = open("13800000001");
		assertEquals("您已经连续签到3天", text(check, R.id.check_number_count_text));
		assertEquals(daysAgo(1).month + "月", text(check, R.id.tvCurrentMonth));
		// Only days 1 to 3 back are marked: today is not yet checked, and day 4 lies before the
		// run.
		for (int n = 0; n <= 4; n++) {
			assertEquals(n >= 1 && n <= 3, card(check).isChecked(daysAgo(n)));
		}
		// The button still offers a check-in because today is not part of the run.
		assertEquals("签到", text(check, R.id.btn_check_action));
	}

	@Test
	public void checks_in_once_a_day() throws Exception {
		CheckActivity check = open("13800000005");
		assertEquals("您已经连续签到0天", text(check, R.id.check_number_count_text));
		assertEquals(month(0), text(check, R.id.tvCurrentMonth));
		Button button = (Button) check.findViewById(R.id.btn_check_action);
		button.performClick();
		waitFor(() -> text(check, R.id.check_number_count_text).equals("您已经连续签到1天"));
		assertTrue(card(check).isChecked(daysAgo(0)));
		assertEquals("今日已签到", button.getText().toString());
		assertFalse(button.isClickable());
		// performClick calls the click listener even on a view that is not clickable, so the toast
		// proves the screen itself refuses a second check-in on the same day.
		button.performClick(); // 没等按钮变灰就又按了一次
		waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void buttons_and_swipes_change_the_month() throws Exception {
		CheckActivity check = open("13800000005");
		ViewPager pager = (ViewPager) check.findViewById(R.id.vp_calendar);
		// The month label is followed through previous button, back swipe, next button, forward
		// swipe: -1, -2, -1, then back to 0.
		check.findViewById(R.id.btnPreMonth).performClick();
		assertEquals(month(-1), text(check, R.id.tvCurrentMonth));
		swipe(pager, -0.7f);
		assertEquals(month(-2), text(check, R.id.tvCurrentMonth));
		check.findViewById(R.id.btnNextMonth).performClick();
		swipe(pager, 0.7f);
		assertEquals(month(0), text(check, R.id.tvCurrentMonth));
		check.findViewById(R.id.btnNextMonth).performClick();
		// 签到后日历重建，回到本月，之后照常翻页
		check.findViewById(R.id.btn_check_action).performClick();
		waitFor(() -> text(check, R.id.check_number_count_text).equals("您已经连续签到1天"));
		// The test expects the label to return to this month although it showed next month just
		// before the check-in.
		assertEquals(month(0), text(check, R.id.tvCurrentMonth));
		check.findViewById(R.id.btnNextMonth).performClick();
		assertEquals(month(1), text(check, R.id.tvCurrentMonth));
	}

	@Test
	public void agent_must_be_logged_in_and_certified() throws Exception {
		// No login happens first in this test, so the screen asks to log in instead of loading the
		// calendar.
		CheckActivity check = Robolectric.setupActivity(CheckActivity.class);
		Intent ask = shadowOf(check).getNextStartedActivity();
		assertEquals(AskLoginDialog.class.getName(), ask.getComponent().getClassName());
		// A positive answer from the login prompt has to lead on to the login screen.
		shadowOf(check).receiveResult(ask, Activity.RESULT_OK, new Intent());
		assertEquals(LoginActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());

		login("13800000003", "123456");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.header_check).performClick();
		// This agent is not certified: the main screen shows an alert and starts no check-in
		// screen.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text)).getText().toString().contains("认证未通过"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void card_marks_a_run_across_a_month_end() {
		CustomDate end = daysAgo(364); // 月日在今天之后：是去年的
		CalendarCard card = new CalendarCard(RuntimeEnvironment.getApplication(), new CalendarCard.OnCellClickListener() {
			public void clickDate(CustomDate date) {
			}

			public void changeDate(CustomDate date) {
			}
		}, end.month, end.day, 32);
		// Worked case, if end falls on May 10: the 32-day run covers April 9 to May 10, so May 1
		// is 364+9 days back, April 30 is 364+10, April 9 is 364+31 (the run's first day), April 8
		// at 364+32 is outside and May 11 at 363 is after the end.
		assertTrue(card.isChecked(daysAgo(364 + end.day - 1))); // 本月 1 号
		assertTrue(card.isChecked(daysAgo(364 + end.day))); // 上月最后一天
		assertTrue(card.isChecked(daysAgo(364 + 31)));
		assertFalse(card.isChecked(daysAgo(364 + 32)));
		assertFalse(card.isChecked(daysAgo(363)));
	}
}
