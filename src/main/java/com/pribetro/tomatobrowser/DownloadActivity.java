/*
 * Shows downloads in a two-page ViewPager, with today at position 0 and history at position 1. Two
 * tab buttons stay in step with the pager whether the user swipes or taps a tab. A
 * DownloadController is built from the content resolver and package name and loaded with an empty
 * string before the pager adapter is set, and the back button is hidden.
 */
package com.pribetro.tomatobrowser;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribetro.tomatobrowser.download.DownloadController;

public class DownloadActivity extends FragmentActivity {
	private ViewPager pager;
	/**
	 * String ids of the tab titles, indexed by pager position.
	 */
	static final int[] tabTitles = { R.string.download_today, R.string.download_history };
	public DownloadController downloadManager;
	Button todayButton, historyButton;
	private TextView titleView;
	private ImageButton backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		initViews();
	}

	private void initViews() {
		downloadManager = new DownloadController(getContentResolver(),
				getPackageName());
		downloadManager.load("");
		backButton=(ImageButton) findViewById(R.id.backbtn);
		titleView=(TextView) findViewById(R.id.title_name);
		titleView.setText(R.string.download_title);
		backButton.setVisibility(View.INVISIBLE);
		todayButton = (Button) findViewById(R.id.download_today_btn);
		historyButton = (Button) findViewById(R.id.download_history_btn);
		pager = (ViewPager) findViewById(R.id.download_pager);
		pager.setAdapter(new DownloadPagerAdapter(this,
				getSupportFragmentManager()));
		pager.setOnPageChangeListener(pageChangeListener);
		// The pager starts on page 0, so the today tab is selected to match.
		todayButton.setSelected(true);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// keeps the tab buttons in step with the pager
		@Override
		public void onPageSelected(int position) {
			// Positions other than 0 and 1 leave both buttons unchanged.
			if (position == 0) {
				todayButton.setSelected(true);
				historyButton.setSelected(false);
			} else if (position == 1) {
				todayButton.setSelected(false);
				historyButton.setSelected(true);
			}
		}
	};

	/**
	 * Public with a single View parameter, which is the signature an android:onClick layout
	 * attribute needs; it selects the tab, then moves the pager.
	 */
	public void todayDownload$Click(View v) {
		todayButton.setSelected(true);
		historyButton.setSelected(false);
		pager.setCurrentItem(0);
	}

	public void historyDownload$Click(View v) {
		todayButton.setSelected(false);
		historyButton.setSelected(true);
		pager.setCurrentItem(1);
	}
}
