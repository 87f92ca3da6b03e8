/*
 * A ListView that ignores the parent's height limit and measures every row.
 */
package com.jalnovo.agent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在可滚动的父布局里时显示全部行的 ListView
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is MAX_VALUE >> 2 because the mode occupies the spec's top two bits. With
		// AT_MOST the list reports the summed height of its rows.
		int expand_spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expand_spec);
	}
}
