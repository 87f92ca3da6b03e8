/*
 * Pages a fixed set of views over an effectively endless ViewPager, using view position %
 * views.length for each position. It records the position each view was last placed at, so
 * destroyItem leaves a reused view alone.
 */
package com.jalnovo.agent.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 日历 ViewPager 的适配器：几张卡片按 position % 张数 轮换使用
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {
	private V[] views;
	private int[] positions; // 每张卡片当前所在的位置

	public CalendarViewAdapter(V[] views) {
		this.views = views;
		this.positions = new int[views.length];
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the pager keep paging almost without end.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With three views, positions 1, 4 and 7 all use view 1.
		V view = views[position % views.length];
		// 同一张卡片可能还挂在旧的位置上，先取下再加到新位置
		if (view.getParent() != null) {
			container.removeView(view);
		}
		container.addView(view);
		positions[position % views.length] = position;
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 卡片轮换使用：已被新位置重新取用的卡片不能移除
		if (positions[position % views.length] == position) {
			container.removeView((View) object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public V[] getAllItems() {
		return views;
	}
}
