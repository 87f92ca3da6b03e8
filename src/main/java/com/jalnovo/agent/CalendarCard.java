/*
 * Draws one month of a check-in calendar as a 6-row, 7-column grid, filling the days of a streak
 * that ends at mEndDate and ringing today. The constructor fixes the streak end and resets the
 * month held in the static sShowDate. slide steps that shared month, and update copies it into the
 * card, requests a redraw and reports it through changeDate. onSizeChanged sets the cell size that
 * onDraw and onTouchEvent both depend on. A tap is mapped from its touch-down point back to a day
 * of the shown month and passed to clickDate.
 */
package com.jalnovo.agent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 签到日历的一个月：6 行 7 列（星期日在第一列），连续签到的日子画实心圆，今天画圆圈
 */
public class CalendarCard extends View {
	/**
	 * Column 0 is Sunday because getWeekDayFromDate returns 0 for Sunday. Six rows cover the
	 * widest case: day 1 in column 6 of a 31-day month puts day 31 at index 36, which is row 5.
	 */
	private static final int TOTAL_COL = 7;
	private static final int TOTAL_ROW = 6;
	/**
	 * Fill color for checked days, and ring and text color for today.
	 */
	private static final int COLOR_CHECKED = Color.parseColor("#FF8800");
	private static final int COLOR_TEXT = Color.parseColor("#333333");

	/**
	 * The listener must not be null, because update calls changeDate on every month change,
	 * including once from the constructor.
	 */
	public interface OnCellClickListener {
		void clickDate(CustomDate date); // 点击某一天
		void changeDate(CustomDate date); // 显示的月份改变
	}

	/**
	 * 三张卡片在 ViewPager 里轮换使用，共用当前显示的月份：滑到哪张卡片，就由它在这个月份上前后翻一个月
	 */
	private static CustomDate sShowDate;
	private CustomDate mShowDate; // 本卡片显示的月份（day 为 1）
	private CustomDate mEndDate; // 连续签到的最后一天
	/**
	 * A value of zero or less leaves isChecked false for every date.
	 */
	private int mDays; // 连续签到的天数
	private OnCellClickListener mCellClickListener;
	private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mCellWidth;
	private float mCellHeight;
	private float mDownX;
	private float mDownY;
	private int mTouchSlop;

	public CalendarCard(Context context, OnCellClickListener listener, int month, int day, int days) {
		super(context);
		mCellClickListener = listener;
		mEndDate = new CustomDate(DateUtil.getYear(), month, day);
		// Compares month*100+day, so today itself stays in this year. With today at month 5 day 3,
		// an end at month 12 day 30 gives 1230 > 503 and moves the end to last year.
		if (month * 100 + day > DateUtil.getMonth() * 100 + DateUtil.getCurrentMonthDay()) mEndDate.year--; // 只给了月日：晚于今天的是去年
		mDays = days;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Each new card resets the shared month to the end date's month, so the card built last
		// decides where every card starts.
		sShowDate = new CustomDate(mEndDate.year, mEndDate.month, 1);
		update();
	}

	/**
	 * 是否已签到：date 落在以 mEndDate 结束、共 mDays 天的连续区间内（可跨月、跨年）
	 */
	boolean isChecked(CustomDate date) {
		// The difference is positive when date lies before mEndDate. With the end on month 1 day 2
		// and mDays 3, day 31 of the previous month gives 2 and is checked, while month 1 day 3
		// gives -1 and is not.
		int days_before_end = DateUtil.daysBetween(date, mEndDate);
		return days_before_end >= 0 && days_before_end < mDays;
	}

	// 显示下一个月
	public void rightSlide() {
		slide(1);
	}

	// 显示上一个月
	public void leftSlide() {
		slide(-1);
	}

	private void slide(int step) {
		// Counts in whole months from year 0, so a step carries across years: month 12 of year Y
		// with step 1 gives Y*12+12, which divides back to year Y+1, month 1.
		int month_index = sShowDate.year * 12 + sShowDate.month - 1 + step;
		sShowDate = new CustomDate(month_index / 12, month_index % 12 + 1, 1);
		update();
	}

	private void update() {
		// slide always assigns a new CustomDate, so a card that is not updated keeps showing its
		// earlier month.
		mShowDate = sShowDate;
		invalidate();
		mCellClickListener.changeDate(mShowDate);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCellWidth = w / (float) TOTAL_COL;
		mCellHeight = h / (float) TOTAL_ROW;
		// Text size and ring stroke scale with the smaller cell side; until the first layout both
		// cell sizes are 0.
		mTextPaint.setTextSize(Math.min(mCellWidth, mCellHeight) / 2.5f);
		mCirclePaint.setStrokeWidth(Math.min(mCellWidth, mCellHeight) / 20);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CustomDate today = new CustomDate(DateUtil.getYear(), DateUtil.getMonth(), DateUtil.getCurrentMonthDay());
		int first_week_day = DateUtil.getWeekDayFromDate(mShowDate.year, mShowDate.month);
		int month_days = DateUtil.getMonthDays(mShowDate.year, mShowDate.month);
		float radius = Math.min(mCellWidth, mCellHeight) * 0.4f;
		// ascent is negative and descent positive, so half their sum is how far the baseline sits
		// below the middle of the glyphs; subtracting it centers the number on center_y.
		float text_offset = (mTextPaint.ascent() + mTextPaint.descent()) / 2;
		for (int day = 1; day <= month_days; day++) {
			// Days fill the grid starting from day 1's weekday: with day 1 in column 3, day 10
			// lands at index 12, which is column 5, row 1.
			int index = first_week_day + day - 1;
			float center_x = (index % TOTAL_COL + 0.5f) * mCellWidth;
			float center_y = (index / TOTAL_COL + 0.5f) * mCellHeight;
			CustomDate date = new CustomDate(mShowDate.year, mShowDate.month, day);
			// A streak day that is also today is filled, not ringed, because this test comes
			// first.
			if (isChecked(date)) {
				mCirclePaint.setStyle(Paint.Style.FILL);
				mCirclePaint.setColor(COLOR_CHECKED);
				canvas.drawCircle(center_x, center_y, radius, mCirclePaint);
				mTextPaint.setColor(Color.WHITE);
			} else if (DateUtil.daysBetween(date, today) == 0) {
				mCirclePaint.setStyle(Paint.Style.STROKE);
				mCirclePaint.setColor(COLOR_CHECKED);
				canvas.drawCircle(center_x, center_y, radius, mCirclePaint);
				mTextPaint.setColor(COLOR_CHECKED);
			} else {
				mTextPaint.setColor(COLOR_TEXT);
			}
			canvas.drawText(String.valueOf(day), center_x, center_y - text_offset, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// 没有滑动才算点击
			if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
				// A touch on the right edge would give column 7, so the column is clamped. Rows
				// are not clamped, and any cell outside the month is dropped by the range check
				// below.
				int col = Math.min((int) (mDownX / mCellWidth), TOTAL_COL - 1);
				int row = (int) (mDownY / mCellHeight);
				// Inverts the drawing index: with day 1 in column 3, row 0 column 2 gives day 0,
				// an empty cell that is ignored.
				int day = row * TOTAL_COL + col - DateUtil.getWeekDayFromDate(mShowDate.year, mShowDate.month) + 1;
				if (day >= 1 && day <= DateUtil.getMonthDays(mShowDate.year, mShowDate.month)) {
					mCellClickListener.clickDate(new CustomDate(mShowDate.year, mShowDate.month, day));
				}
			}
			break;
		}
		// Claims every event so that the ACTION_UP following a DOWN is delivered here.
		return true;
	}
}
