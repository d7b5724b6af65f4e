/*
 * Fans out list scroll callbacks. Each onScroll and onScrollStateChanged call goes first to the
 * optional delegate and then to every registered listener in list order, all with the same
 * arguments.
 */
package com.pribetro.tomatobrowser.widget;

import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

class ScrollListenerDispatcher implements AbsListView.OnScrollListener
{
	/**
	 * Optional primary receiver; when null, only the listeners list is notified.
	 */
	AbsListView.OnScrollListener delegate;
	List<AbsListView.OnScrollListener> listeners=new ArrayList<AbsListView.OnScrollListener>();

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		if(delegate!=null)
		{
			delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		for(AbsListView.OnScrollListener l:listeners)
		{
			l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if(delegate!=null)
		{
			delegate.onScrollStateChanged(view, scrollState);
		}
		for(AbsListView.OnScrollListener l:listeners)
		{
			l.onScrollStateChanged(view, scrollState);
		}
	}
}
