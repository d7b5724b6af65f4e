package com.pribetro.tomatobrowser.widget;

import android.view.View;

/**
 * SlideView only passes 0 or 2 here, never the moving status 1.
 */
public interface OnSlideListener {
	/**
	 * 0代表初始状态即隐藏按钮状态
	 * 2代表侧滑按钮已经完全滑出并固定住的状态
	 * @param view 发生侧滑的视图
	 * @param status 侧滑状态
	 */
	void onSlide(View view, int status);
}
