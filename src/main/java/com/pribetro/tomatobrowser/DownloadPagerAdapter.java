/*
 * Supplies the download screen's tabbed pages. Each tab is a DownloadFragment whose list mode is
 * chosen by tab index. Titles and the tab count come from DownloadActivity.tabTitles.
 */
package com.pribetro.tomatobrowser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pribetro.tomatobrowser.fragment.DownloadFragment;

class DownloadPagerAdapter extends FragmentPagerAdapter{
	final DownloadActivity activity;

	public DownloadPagerAdapter(DownloadActivity downloadactivity,FragmentManager fragmentManager)
	{
		super(fragmentManager);
		activity = downloadactivity;
	}

	public Fragment getItem(int i)
	{
		DownloadFragment fragment = null;
		// Only indexes 0 and 1 build a fragment, each with its own list mode.
		if(i == 0)
		{
			fragment = new DownloadFragment();
			fragment.setListMode(15);
		} else
		if(i == 1)
		{
			fragment = new DownloadFragment();
			fragment.setListMode(16);
		}
		return fragment;
	}

	public CharSequence getPageTitle(int i)
	{
		// The modulo keeps any index within tabTitles.
		return activity.getString(DownloadActivity.tabTitles[i % DownloadActivity.tabTitles.length]);
	}

	public int getCount()
	{
		return DownloadActivity.tabTitles.length;
	}
}
