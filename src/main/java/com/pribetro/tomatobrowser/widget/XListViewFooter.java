/*
 * Footer row for a pull-to-load list. setState switches between a ready hint, a progress bar
 * alone, a no-more hint and a normal hint. The owner stretches the footer through the inner
 * content view's bottom margin and collapses or restores it through that view's height.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribetro.tomatobrowser.R;

/**
 * XListView 的底部视图
 */
public class XListViewFooter extends LinearLayout
{
	private Context context;
	private View contentView;
	private View progressBar;   
	private TextView hintView;

	public XListViewFooter(Context context)
	{
		super(context);
		initView(context);
	}



	// 1: 准备加载  2: 正在加载  3: 没有更多  其他: 普通状态
	public void setState(int state)
	{
		// Both views start hidden so each state shows only what it needs; state 2 shows the
		// progress bar alone.
		hintView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
		if (state == 1){
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_ready);
		}
		else if (state == 2){
			progressBar.setVisibility(View.VISIBLE);
		} 
		else if(state==3){
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_full);
		}
		else{
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}
	public void setBottomMargin(int height)
	{
		// Negative heights are ignored, so the margin keeps its last value.
		if (height < 0) return;
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}
	public int getBottomMargin()
	{
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		return lp.bottomMargin;
	}
	/**
	 * 隐藏底部视图
	 */
	public void hide()
	{
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		// Height 0 collapses the content while the footer stays attached; show restores
		// WRAP_CONTENT.
		lp.height = 0;
		contentView.setLayoutParams(lp);
	}
	/**
	 * 显示底部视图
	 */
	public void show()
	{
		LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(lp);
	}

	private void initView(Context context)
	{
		this.context=context;
		// Inflated with no parent, so the layout params are set after addView.
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		contentView = moreView.findViewById(R.id.xlistview_footer_content);
		progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		hintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}
}
