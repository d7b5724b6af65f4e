/*
 * Adapts SearchShowList's results for a list view. Every call reads the activity's results field
 * directly, so a changed list shows once the adapter is notified. getView reuses row views, resets
 * the picture grid, and fills the row according to the note's type.
 */
package com.pribetro.tomatobrowser;

import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.util.BrowserUtils;

/**
 * Rows of the notes found by a search: the note text or the clipped page's title and address, its
 * update time and its first picture.
 */
class SearchResultAdapter extends BaseAdapter {
	final SearchShowList activity;

	SearchResultAdapter(SearchShowList activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null results list counts as no rows.
		return activity.results == null ? 0 : activity.results.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.package_row2, parent, false);
		}
		NoteItemBase item = (NoteItemBase) activity.results.get(position);
		TextView titleView = (TextView) view.findViewById(R.id.list_item_title);
		TextView infoView = (TextView) view.findViewById(R.id.list_item_info);
		TextView timeView = (TextView) view.findViewById(R.id.list_item_time);
		GridLayout picGrid = (GridLayout) view.findViewById(R.id.content_pic_multi);
		// Hidden on every bind so a reused row does not keep pictures from the note it showed
		// before. Typed notes leave it hidden; only clipped pages call loadImages.
		picGrid.setVisibility(View.GONE);
		if (item.getType() == NoteType.SELF_EDIT) {
			titleView.setText(item.getAuthor());
			infoView.setVisibility(View.GONE);
		} else {
			titleView.setText(item.getThumbnailUrl());
			infoView.setVisibility(View.VISIBLE);
			infoView.setText(item.getFooter());
			activity.loadImages(item, picGrid, null, true);
		}
		if (!TextUtils.isEmpty(item.getTags())) {
			// The tags field is parsed as a millisecond timestamp and shown relative to the
			// current time.
			timeView.setText(BrowserUtils.formatRelativeTime(activity, System.currentTimeMillis(), Long.valueOf(item.getTags())));
		}
		return view;
	}
}
