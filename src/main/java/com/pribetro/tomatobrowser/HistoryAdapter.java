/*
 * Shows the history list. Row 0 is a header showing the first item's name; each later row shows an
 * entry's name and a clear button. A date label sits above an entry only when its date differs
 * from the row above. The clear button's tag carries the entry's source id for
 * DeleteClickListener, which deletes the entry and reloads the list.
 */
package com.pribetro.tomatobrowser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.util.BrowserUtils;

class HistoryAdapter extends BaseAdapter
{
	final HistoryListActivity activity;

	HistoryAdapter(HistoryListActivity historyListActivity)
	{
		super();
		activity = historyListActivity;
	}

	public int getCount()
	{
		// The count includes the header, which is stored as item 0.
		return activity.items.size();
	}

	public Object getItem(int i)
	{
		return activity.items.get(i);
	}

	public long getItemId(int i)
	{
		return i;
	}

	public View getView(int position, View convertView, ViewGroup viewgroup)
	{
		HistoryViewHolder holder = null;
		if(convertView == null)
		{
			holder = new HistoryViewHolder(this);
			convertView = activity.getLayoutInflater().inflate(R.layout.history_item, null);
			holder.header = (TextView)convertView.findViewById(R.id.history_item_header_tv);
			holder.time = (TextView)convertView.findViewById(R.id.history_item_time_tv);
			holder.icon = (ImageView)convertView.findViewById(R.id.history_item_icon_iv);
			holder.content = (TextView)convertView.findViewById(R.id.history_item_content_tv);
			holder.clearButton = (ImageButton)convertView.findViewById(R.id.history_item_clear_btn);
			holder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.history_item_content_layout);
			convertView.setTag(holder);
		} else
		{
			holder = (HistoryViewHolder)convertView.getTag();
		}

		ItemCover cover = activity.items.get(position);
		
		// the first row is the list header
		if(position == 0)
		{
			// The header hides the time and content parts, which a recycled entry row may have
			// left visible.
			holder.header.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.GONE);
			holder.header.setText(cover.getName());
		} else
		{
			// show the date only where it differs from the previous row
			String date = BrowserUtils.formatWeekdayDate(cover.getFileSize());
			// Row 1 always shows its date because the row above it is the header. Dates are
			// formatted by BrowserUtils from each item's getFileSize value.
			if(position == 1)
			{
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(date);
			} else
			if(date.equals(BrowserUtils.formatWeekdayDate(activity.items.get(position - 1).getFileSize())))
			{
				// The date matches the row above, e.g. two entries from the same day, so the label
				// is hidden.
				holder.time.setVisibility(View.GONE);
			} else
			{
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(date);
			}
			holder.header.setVisibility(View.GONE);
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.content.setText(cover.getName());
			// Resetting the tag on every bind keeps recycled rows pointing at their current entry.
			holder.clearButton.setTag(Long.valueOf(cover.getSourceId()));
			holder.clearButton.setOnClickListener(new DeleteClickListener(HistoryAdapter.this));
		}
		return convertView;
	}
}
