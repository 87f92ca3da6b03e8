/*
 * Adds a TextView header above the ListView from the layout and hides it with a negative top
 * margin. onTouch watches the list's touches. Once the list is at its top, a downward drag moves
 * the header in by half the drag distance, switching between the pull and release states.
 * Releasing past the header height starts onRefresh on a new thread and holds the header open
 * until finishRefreshing posts it closed. While refreshing, touches go straight to the list.
 */
package com.jalnovo.agent;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新：包住一个 ListView，列表在顶部时往下拉出头部，拉过头部高度后松手即刷新
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {
	private static final int STATUS_DONE = 0; // 头部隐藏
	private static final int STATUS_PULL_TO_REFRESH = 1; // 下拉中，松手不刷新
	private static final int STATUS_RELEASE_TO_REFRESH = 2; // 已拉过头部高度，松手刷新
	private static final int STATUS_REFRESHING = 3; // 正在刷新

	public interface PullToRefreshListener {
		void onRefresh(); // 在后台线程里调用
	}

	private PullToRefreshListener mListener;
	private TextView mHeader;
	private LayoutParams mHeaderLayoutParams;
	/**
	 * header_height is 60dp; at density 2 that is 120 px, which gives -120.
	 */
	private int mHideHeaderHeight; // 头部隐藏时的上边距（负的头部高度）
	private ListView mListView;
	private int mCurrentStatus = STATUS_DONE;
	private float mYDown;
	private int mTouchSlop;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int header_height = (int) (60 * getResources().getDisplayMetrics().density);
		mHideHeaderHeight = -header_height;
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setTextColor(Color.DKGRAY);
		mHeaderLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, header_height);
		// The header starts fully above the view's top edge.
		mHeaderLayoutParams.topMargin = mHideHeaderHeight;
		addView(mHeader, 0, mHeaderLayoutParams);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 布局里写的 ListView 排在头部后面
		mListView = (ListView) getChildAt(1);
		mListView.setOnTouchListener(this);
	}

	/**
	 * id 用来区分不同界面的下拉刷新，这里只有公告一个界面用到
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	// 刷新完成，可在任意线程调用
	public void finishRefreshing() {
		// Posted so that the state and margin change on the UI thread, even when the refresh
		// thread makes this call.
		post(new Runnable() {
			@Override
			public void run() {
				mCurrentStatus = STATUS_DONE;
				setHeaderTopMargin(mHideHeaderHeight);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A second refresh cannot start until finishRefreshing resets the state.
		if (mCurrentStatus == STATUS_REFRESHING) {
			return false;
		}
		// 列表滚到顶部之前一直更新起点，从顶部开始算下拉距离
		if (event.getAction() == MotionEvent.ACTION_DOWN || !isListAtTop()) {
			mYDown = event.getRawY();
			// Returning false lets the list scroll normally.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - mYDown);
			// Small moves, and upward ones while the header is hidden, stay with the list.
			if (distance <= mTouchSlop && mCurrentStatus == STATUS_DONE) {
				return false;
			}
			// 拉动距离的一半作为头部露出的高度
			int top_margin = Math.max(distance / 2 + mHideHeaderHeight, mHideHeaderHeight);
			// With a -120 hidden margin, a 300 px drag gives 150 - 120 = 30, which is past zero,
			// so the state becomes release-to-refresh. A 200 px drag gives -20 and is still
			// pulling. The max keeps an upward drag from pushing the header above its hidden
			// place.
			mCurrentStatus = top_margin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			mHeader.setText(mCurrentStatus == STATUS_RELEASE_TO_REFRESH ? "释放立即刷新" : "下拉刷新");
			setHeaderTopMargin(top_margin);
			// Clears the press highlight on the list row where the drag began.
			mListView.setPressed(false);
			// Consuming the move stops the list from scrolling while the header is pulled.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手时已拉过头部高度才刷新，手势被取消则收起头部
			if (mCurrentStatus == STATUS_RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				mCurrentStatus = STATUS_REFRESHING;
				mHeader.setText("正在刷新...");
				// A margin of 0 shows the whole header during the refresh.
				setHeaderTopMargin(0);
				// onRefresh runs off the UI thread. Only finishRefreshing leaves the refreshing
				// state, so the listener has to call it.
				new Thread() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onRefresh();
						}
					}
				}.start();
				return true;
			}
			// A short pull, or a release that was cancelled, hides the header again without
			// refreshing.
			if (mCurrentStatus != STATUS_DONE) {
				mCurrentStatus = STATUS_DONE;
				setHeaderTopMargin(mHideHeaderHeight);
				return true;
			}
			break;
		}
		return false;
	}

	// 列表为空，或第一项完整显示在顶部
	private boolean isListAtTop() {
		View first_child = mListView.getChildAt(0);
		// A null first child means no rows are shown. Otherwise item 0 must be visible with its
		// top not cut off.
		return first_child == null || (mListView.getFirstVisiblePosition() == 0 && first_child.getTop() >= 0);
	}

	private void setHeaderTopMargin(int top_margin) {
		mHeaderLayoutParams.topMargin = top_margin;
		mHeader.setLayoutParams(mHeaderLayoutParams);
	}
}
