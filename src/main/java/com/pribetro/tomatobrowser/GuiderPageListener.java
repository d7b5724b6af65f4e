/*
 * Keeps the guide screen in step with its pager. On each page change it records the current page
 * and relabels the next button for the first, middle and last pages. It also sets the title on
 * every page from 1 onward.
 */
package com.pribetro.tomatobrowser;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

public class GuiderPageListener implements ViewPager.OnPageChangeListener {

	final GuiderActivity activity;

	public GuiderPageListener(GuiderActivity activity) {
		this.activity = activity;
	}

	public void onPageSelected(int position) {
		// The last-page check runs first, so with a single page the button reads done.
		activity.currentPage = position;

		// change state button title
		if (activity.currentPage == this.activity.pageViews.size() - 1) {
			((Button) activity.findViewById(R.id.nextbtn)).setText(activity
					.getString(R.string.btn_title_done));
		} else if (this.activity.currentPage == 0) {
			((Button) activity.findViewById(R.id.nextbtn)).setText(activity
					.getString(R.string.accept_contact_next));
		} else {
			((Button) activity.findViewById(R.id.nextbtn)).setText(activity
					.getString(R.string.btn_title_next));
		}

		// change page title
		String title = "";

		// Page 0 gets no title; pages 1 and 2 share one; pages beyond 4 get an empty title.
		if (this.activity.currentPage == 1 || this.activity.currentPage == 2) {
			title = activity.getString(R.string.page_title_1);
		} else if (this.activity.currentPage == 3) {
			title = activity.getString(R.string.page_title_2);
		} else if (this.activity.currentPage == 4) {
			title = activity.getString(R.string.page_title_3);

			// Selecting page 4 stores firstLoad as true in preferences.
			PreferenceHelper.putBoolean(
					activity.getApplicationContext(),
					"firstLoad", true);
		}

		// Every page view from index 1 on must contain a title_name view.
		if (this.activity.currentPage >= 1) {
			((TextView) ((View) this.activity.pageViews.get(this.activity.currentPage))
					.findViewById(R.id.title_name)).setText(title);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}

}
