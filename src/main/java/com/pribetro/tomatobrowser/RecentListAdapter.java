/*
 * Lists the activity's recentHistory entries, each cast to ItemCover, and reuses row views through
 * a RecentItemHolder stored as the view's tag. Entries marked visible get a delete button. Its
 * click deletes by the source id stored on the button, then reloads the history and refreshes the
 * list.
 */
package com.pribetro.tomatobrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.provider.HistoryProvider;

class RecentListAdapter extends BaseAdapter {

    final MainActivity activity;

    RecentListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.recentHistory.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.recentHistory.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's source id, the same value the delete button uses.
        return ((ItemCover) activity.recentHistory.get(position)).getSourceId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem;
        final ItemCover entry = (ItemCover) activity.recentHistory.get(position);

        RecentItemHolder holder;
        if (convertView == null) {
            listItem = LayoutInflater.from(activity).inflate(R.layout.home_page_recently_item, null);
            holder = new RecentItemHolder(this);
            holder.deleteButton = ((ImageButton) listItem.findViewById(R.id.home_page_rencently_item_del));
            holder.iconView = ((ImageView) listItem.findViewById(R.id.home_page_recently_item_icon));
            holder.titleView = ((TextView) listItem.findViewById(R.id.home_page_rencently_item_title));

            listItem.setTag(holder);
        } else {
            listItem = convertView;
            holder = (RecentItemHolder) convertView.getTag();
        }
        if(entry.getVisible()) {
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The id comes from the button's tag, which is rewritten on each bind, so a
                    // recycled button deletes its current entry. Deletion comes before the reload
                    // so that the refreshed list omits the entry.
                    long id = (Long) v.getTag();
                    HistoryProvider.deleteById(activity.getContentResolver(), id);
                    activity.loadHistory();
                    activity.refreshRecentList();
                }
            });
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Any bind of a visible entry sets the shared static historyDirty flag.
            MainActivity.historyDirty = true;
        } else {
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setOnClickListener(null);
        }
        holder.titleView.setText(entry.getName());
        holder.deleteButton.setTag(entry.getSourceId());
        listItem.setOnClickListener(activity.clickListener);
        // Tags keyed by resource ids let the shared clickListener read the row's path and
        // position.
        listItem.setTag(R.string.url, entry.getPath());
        listItem.setTag(R.string.position, position);
        return listItem;
    }
}
