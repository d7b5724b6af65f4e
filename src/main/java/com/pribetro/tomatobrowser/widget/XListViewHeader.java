/*
 * Pull-to-refresh header for a list. Its inner container starts at height 0, and the owner grows
 * it with setVisibleHeight as the user pulls. setState moves between normal (0),
 * release-to-refresh (1) and refreshing (2). It turns the arrow with 180 ms rotations and swaps
 * the arrow for a progress bar while refreshing.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribetro.tomatobrowser.R;

/**
 * XListView 的下拉刷新头部视图
 */
public class XListViewHeader extends LinearLayout {
	private LinearLayout container;
	private ImageView arrow;
	private ProgressBar progressBar;
	private TextView hintTextView;
	
	private int state = 0;

	private Animation rotateUp, rotateDown;

	private final int duration = 180;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// 初始情况，设置下拉刷新view高度为0  
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 0);
		container = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(container, lp);
		// Bottom gravity keeps the arrow and hint at the lower edge, so a growing height reveals
		// them from below.
		setGravity(Gravity.BOTTOM);

		arrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
		hintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		// RELATIVE_TO_SELF with 0.5, so the arrow turns about its center; fillAfter
		// keeps the final angle.
		rotateUp = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateUp.setDuration(duration);
		rotateUp.setFillAfter(true);
		rotateDown = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateDown.setDuration(duration);
		rotateDown.setFillAfter(true);
	}

	// 0: 普通状态  1: 松开即可刷新  2: 正在刷新
	public void setState(int state) {
		// Repeating the current state does nothing, so repeated calls do not restart the arrow
		// rotation.
		if (state == this.state) return ;

		if (state == 2) { // 显示进度，隐藏箭头
			arrow.clearAnimation();
			arrow.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {  //显示箭头，隐藏进度
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		switch(state){
		case 0:
			// Only leaving state 1 turns the arrow back down; leaving state 2 just clears its
			// animation, since the arrow was hidden.
			if (this.state == 1) {
				arrow.startAnimation(rotateDown);
			} 
			if (this.state == 2) {
				arrow.clearAnimation();
			}
			hintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case 1:
			// With fillAfter, rotateUp holds the arrow at -180 degrees until rotateDown or
			// clearAnimation resets it.
			if (this.state != 1) {
				arrow.clearAnimation();
				arrow.startAnimation(rotateUp);
				hintTextView.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case 2:
			hintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			break;
		}

		this.state = state;
	}

	public void setVisibleHeight(int height) {
		// Negative heights clamp to 0, so a value of -15 fully collapses the header.
		if (height < 0)
			height = 0; 
		
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// Reads the laid-out height, which can lag behind a height just set until the next layout
		// pass.
		return container.getHeight();
	}
}
