/*
 * Holds the views of one note row, looked up once by id when the row is created, so
 * NoteListAdapter can reuse them through the row's tag. position is rewritten on every bind, and
 * picGrid and holder are the image grid and the clickable area that the adapter sets up.
 */
package com.pribetro.tomatobrowser;

import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class NoteItemViewHolder   {
    final NoteListAdapter owner;


    TextView titleView;
    TextView infoView;
    TextView timeView;

    ImageView thumbView;

    public ViewGroup  holder;

    int  position;


    GridLayout picGrid;

    NoteItemViewHolder(NoteListAdapter owner, View view) {
        this.owner = owner;
        titleView = (TextView) view.findViewById(R.id.list_item_title);
        infoView = (TextView) view.findViewById(R.id.list_item_info);
        timeView = (TextView) view.findViewById(R.id.list_item_time);

        picGrid =(GridLayout) view.findViewById(R.id.content_pic_multi);
        thumbView = (ImageView) view.findViewById(R.id.simple_item_1);
        holder = (ViewGroup) view.findViewById(R.id.holder);
    }
}
