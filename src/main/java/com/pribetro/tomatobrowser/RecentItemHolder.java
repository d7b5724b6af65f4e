/*
 * Caches one recent-history row's delete button, icon and title views so RecentListAdapter can
 * reuse them.
 */
package com.pribetro.tomatobrowser;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class RecentItemHolder {
    ImageButton deleteButton;
    ImageView iconView;
    TextView titleView;

    final RecentListAdapter adapter;

    RecentItemHolder(RecentListAdapter adapter) {
        this.adapter = adapter;
    }
}
