/*
 * Holds the name, selected marker and icon views of one engine_item row, so that getView avoids
 * repeated lookups.
 */
package com.pribetro.tomatobrowser.widget;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView nameView;
    TextView selectedView;
    ImageView iconView;
    final EngineListAdapter adapter;

    ViewHolder(EngineListAdapter adapter) {
        this.adapter = adapter;
    }
}
