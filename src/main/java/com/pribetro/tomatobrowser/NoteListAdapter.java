/*
 * Shows the owning activity's notes list as rows wrapped in SlideView, reusing each row's
 * NoteItemViewHolder through its tag. Binding a row sets its height from the screen size,
 * orientation and which texts the note has, then fills the texts and wires two clicks. Tapping the
 * row sets the note's view type to 2, persists it and removes it from the list. Tapping the
 * thumbnail starts a NoteSyncWorker delete whose result goes to the activity's taskResultHandler.
 * The list, the adapter reference, lastPosition and currentTask all live on the activity and are
 * shared with it.
 */
package com.pribetro.tomatobrowser;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.widget.SlideView;

class NoteListAdapter extends BaseAdapter {
    final  NoteListActivity activity;

    public NoteListAdapter(NoteListActivity activity) {
        this.activity =activity;
    }

    @Override
    public int getCount() {
        // An absent list counts as empty.
        return activity.notes == null ? 0 : activity.notes.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is absent or position is past the end, which the row click
        // checks for.
        return activity.notes != null && position < activity.notes.size() ? activity.notes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows have no stable ids.
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        // convertView is a SlideView built below, so the cast holds for recycled rows; null means
        // a new row is needed.
        SlideView slideView = (SlideView) view;
        final NoteItemBase item = activity.notes.get(pos);
        if (item != null) {

            NoteItemViewHolder holder = null;
            int height = 0;
            if (slideView == null) {
                View itemView = activity.getLayoutInflater().inflate(R.layout.package_row2, null);

                slideView = new SlideView(activity);
                slideView.setContentView(itemView);
                holder = new NoteItemViewHolder(this,slideView);
                slideView.setOnSlideListener(activity);
                slideView.setTag(holder);
            } else {
                holder = (NoteItemViewHolder) slideView.getTag();
            }
            // The row is stored on the item and closed on every bind, whether new or recycled.
            item.widget=slideView;
            item.widget.close();
            Logger.debug("tomato","LocalAction:"+item.getViewType());
            // A new listener is set on each bind so that it captures this call's pos. The note is
            // persisted before it is removed. notifyDataSetChanged then rebinds every row, which
            // refreshes the positions that the other rows' listeners captured before the removal
            // shifted them.
            holder.holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id= v.getId();
                    if(id== R.id.holder){
                        NoteItemBase note=  (NoteItemBase)activity.noteAdapter.getItem(pos);
                        if(note!=null) {
                            if (pos > Integer.MAX_VALUE) {
                                activity.noteAdapter.notifyDataSetChanged();
                            } else {

                                note.setViewType(2);
                                activity.persistNote(note);
                                activity.notes.remove(pos);

                                activity.noteAdapter.notifyDataSetChanged();

                            }
                        }
                    }
                }
            });
            float density = activity.getResources().getDisplayMetrics().density;
            RelativeLayout relativeLayout = (RelativeLayout)slideView.findViewById(R.id.front);

            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
            // The front panel is stretched to the full screen width.
            params.width = activity.screenWidth;
            relativeLayout.setLayoutParams(params);

            // row height depends on the screen size and on which texts are shown
            if (item.getType() == NoteType.SELF_EDIT) {
                if (item.getAuthor() != null&&item.getAuthor().trim().length()>0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    String content=item.getAuthor();
                    // Newlines become two spaces so the title reads as running text within its two
                    // lines.
                    content=content.replaceAll("\n","  ");
                    holder.titleView.setText(content);
                    holder.titleView.setMaxLines(2);
                    holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
                    height=height+holder.titleView.getHeight();
                    // The row is not laid out yet, so the line count is measured: one line when the
                    // text fits the screen width less the row's padding.
                    int textWidth = activity.screenWidth - relativeLayout.getPaddingLeft() - relativeLayout.getPaddingRight();
                    int lineCount = holder.titleView.getPaint().measureText(content) > textWidth ? 2 : 1;
                    ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                    if(layoutParams!=null) {
                        // In portrait, heights in pixels depend on the line count and
                        // screenHeight: a 1080x1920 screen gives 213 for one line and 233 for two,
                        // and a 720x1280 screen gives 127 and 135. A square screen falls to the
                        // landscape branch, which keys on screenWidth instead.
                        if (activity.screenHeight > activity.screenWidth) {
                            if (lineCount == 1) {
                                if (activity.screenHeight > 1280)
                                    layoutParams.height = 213;
                                else
                                    layoutParams.height = 127;
                            } else {
                                if (activity.screenHeight > 1280)
                                    layoutParams.height = 233;
                                else if (activity.screenHeight > 800)
                                    layoutParams.height = 135;
                                else
                                    layoutParams.height = 105;
                            }
                        } else {
                            if (lineCount == 1) {
                                if(activity.screenWidth>1280)
                                    layoutParams.height = 107;
                                else
                                layoutParams.height = 77;
                            } else {
                                if(activity.screenWidth>1280)
                                    layoutParams.height = 200;
                                else if(activity.screenWidth >800)
                                    layoutParams.height = 135;
                                else
                                    layoutParams.height = 105;
                            }
                        }
                    }
                } else{
                    // Without a title the row uses the one-line height: 107 when the longer screen
                    // side is above 1280 px, else 77.
                    holder.titleView.setVisibility(View.GONE);
                    ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                    if(layoutParams!=null) {
                        if (activity.screenHeight > activity.screenWidth) {
                            if (activity.screenHeight > 1280)
                                layoutParams.height = 107;
                            else
                                layoutParams.height = 77;
                        } else {
                            if(activity.screenWidth>1280)
                                layoutParams.height = 107;
                            else
                                layoutParams.height = 77;
                        }
                    }

                }
            } else {

                // With a footer, the height and the footer's max width in ems step by the longer
                // screen side. At 1700 px or more the height is 258, above 1280 it is 218 and
                // above 800 it is 186, all with 10 ems. Smaller screens get 135, with 7 ems in
                // portrait but 6 in landscape. For example, a 1080x1920 portrait screen gives 258
                // and 10 ems.
                if (item.getFooter() != null&&item.getFooter().trim().length()>0) {
                    ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                    if(layoutParams!=null) {
                        if (activity.screenHeight > activity.screenWidth) {
                            if (activity.screenHeight >= 1700) {
                                layoutParams.height = 258;
                                holder.infoView.setMaxEms(10);
                            } else if (activity.screenHeight > 1280) {
                                layoutParams.height = 218;
                                holder.infoView.setMaxEms(10);
                            } else if (activity.screenHeight > 800) {
                                holder.infoView.setMaxEms(10);
                                layoutParams.height = 186;
                            } else {
                                holder.infoView.setMaxEms(7);
                                layoutParams.height = 135;
                            }
                        } else {
                            if (activity.screenWidth >= 1700) {
                                layoutParams.height = 258;
                                holder.infoView.setMaxEms(10);
                            } else if (activity.screenWidth > 1280) {
                                layoutParams.height = 218;
                                holder.infoView.setMaxEms(10);
                            } else if (activity.screenWidth > 800) {
                                holder.infoView.setMaxEms(10);
                                layoutParams.height = 186;
                            } else {
                                layoutParams.height = 135;
                                holder.infoView.setMaxEms(6);
                            }
                        }
                    }
                    holder.infoView.setVisibility(View.VISIBLE);

                    holder.infoView.setText(item.getFooter());
                    height=height+holder.infoView.getHeight();
                } else{

                    // With no footer, the same 107 or 77 rule applies as for a self-edit note
                    // without a title.
                    ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                    if(layoutParams!=null) {
                        if (activity.screenHeight > activity.screenWidth) {
                            if (activity.screenHeight > 1280)
                                layoutParams.height = 107;
                            else
                                layoutParams.height = 77;
                        } else {
                            if(activity.screenWidth>1280)
                                layoutParams.height = 107;
                            else
                                layoutParams.height = 77;
                        }
                    }
                    holder.infoView.setVisibility(View.GONE);
                }
            }


            // The thumbnail is hidden on every bind, though its click listener is still set.
            holder.thumbView.setVisibility(View.GONE);
            holder.thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the position and replaces currentTask with a delete worker. The
                    // message carries the note's title under "itid", read from the list at click
                    // time.
                    activity.lastPosition = pos;
                    activity.currentTask = new NoteSyncWorker("delete_multi",activity, "", Action.MULTI_DEL);
                    activity.currentTask
                            .setHandler(activity.taskResultHandler);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("itid",activity.notes.get(pos).getTitle());
                    msg.setData(bundle);
                    activity.currentTask.sendMessage(msg);
                }
            });
            holder.position = pos;
            // The grid is hidden first; showImages then handles it for notes that are not
            // self-edited.
            holder.picGrid.setVisibility(View.GONE);
            // Self-edited notes never show the info view, and hiding it here also resets a
            // recycled row that showed one. For other notes the title view shows the thumbnail URL
            // text when it is not blank.
            if (item.getType() == NoteType.SELF_EDIT) {
                holder.infoView.setVisibility(View.GONE);
            }else{
                if (item.getThumbnailUrl() != null&&item.getThumbnailUrl().trim().length()>0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.getThumbnailUrl());
                    height=height+holder.titleView.getHeight();
                } else{
                    holder.titleView.setVisibility(View.GONE);
                }
                activity.showImages(item, holder.picGrid, null,true);
            }

            String account;
            account = PreferenceHelper.getString(activity, "uid");
            // Queried on each bind, using the logged-in uid from preferences.
            long timeSince = activity.findLatestTimestamp(account);
            Logger.debug("test","time since:"+timeSince);
            // findLatestTimestamp returns 0 or the stored value, so the relative form is used
            // unless the stored value is negative. That form parses item.getTags() as a long and
            // passes it with the current time in milliseconds. getTags() must therefore hold a
            // decimal number, or Long.valueOf throws NumberFormatException.
            if (timeSince >= 0) {
                holder.timeView.setText(BrowserUtils.formatRelativeTime(activity, System.currentTimeMillis(),Long.valueOf(item.getTags())));
            } else {
                holder.timeView.setText(BrowserUtils.formatDateTime(item.getCreatedTime()));
            }
            height=height+holder.timeView.getHeight();

        }
        return slideView;
    }
}
