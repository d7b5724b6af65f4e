/*
 * Supplies autocomplete rows, each backed by a NoteDraft whose SuggestionType decides the icon,
 * the detail text and the fields shown as title and subtitle. The first match of the shared static
 * query in the displayed text is highlighted. getFilter lazily creates one SuggestionFilter bound
 * to this adapter, and convertHistoryItems turns ItemCover records into HISTORY_URL entries. Rows
 * reuse their inflated views through SuggestionViewHolder.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter implements Filterable {
    final Object lock = new Object();
    int maxItems = 10;
    List items;
    ArrayList filteredItems = new ArrayList();
    Context context;
    /**
     * Because the query is static, every instance shares it. getView calls contains on it, so it
     * must be non-null before any row is bound.
     */
    static String query;
    private SuggestionFilter filter;
    SparseArray viewCache;

    public SuggestionAdapter(Context context, int maxItems) {
        this.context = context;
        this.viewCache = new SparseArray();
        this.maxItems = maxItems;
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and reused afterwards.
        if (filter == null) {
            filter = new SuggestionFilter(this);
        }
        return filter;
    }

    final ArrayList convertHistoryItems(List list) {
        // Null or empty input returns null rather than an empty list. Each ItemCover supplies the
        // label (its path), the name, and the order (its ratio narrowed to int).
        if (list != null && list.size() > 0) {
            final int size = list.size();
            ArrayList result = new ArrayList();
            for (int i = 0; i < size; i++) {
                NoteDraft item = new NoteDraft();
                item.setLabel(((ItemCover) list.get(i)).getPath());
                item.setOrder((int) ((ItemCover) list.get(i)).getRatio());
                item.setPanel(SuggestionType.HISTORY_URL);
                item.setName(((ItemCover) list.get(i)).getName());
                result.add(item);
            }
            return result;
        }
        return null;
    }

    @Override
    public synchronized int getCount() {
        // A null items list counts as 0 rows, so no position is ever requested from it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids change whenever filtering reorders the items.
        return index;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View view;
        SuggestionViewHolder holder;
        // Only a new row is inflated and looked up; a recycled row carries its holder in its tag.
        if (v == null) {
            holder = new SuggestionViewHolder(this);
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(
                    R.layout.simple_list_item_for_autocomplete, null);
            holder.title = (TextView) view.findViewById(
                    R.id.simple_item_0);
            holder.detail = (TextView) view.findViewById(
                    R.id.simple_item_1);
            holder.icon = (ImageView) view.findViewById(
                    R.id.simple_item_icon);
            holder.subtitle = (TextView) view.findViewById(
                    R.id.name);

            view.setTag(holder);
        } else {
            view = v;
            holder = (SuggestionViewHolder) v.getTag();
        }
        int size = DialogUtils.dpToPx(context, 20);
        SuggestionType panel = ((NoteDraft) items.get(pos)).getPanel();
        // Every branch sets the title, the icon and the visibility of subtitle and detail, so a
        // recycled row never keeps state from its previous item.
        if (panel == SuggestionType.SEARCH_HISTORY) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(getSearchHint());

            // Only the first occurrence is marked: the query "to" in "tomato" gives start 0 and
            // end 2, and the later "to" stays plain. This branch needs a non-null hint.
            if (((NoteDraft) items.get(pos)).getHint().contains(query)) {
                int start = ((NoteDraft) items.get(pos)).getHint().indexOf(query);
                int end = start + query.length();
                holder.subtitle.setText(
                        BrowserUtils.highlightText(start, end,
                                ((NoteDraft) items.get(pos)).getHint()));
                holder.title.setText(context.getString(R.string.search_tip));
            } else {
                holder.subtitle.setText(((NoteDraft) items.get(pos)).getHint());
                holder.title.setText(context.getString(R.string.search_tip));
            }
            Drawable drawable = context.getResources().getDrawable(R.drawable.search_flag);
            drawable.setBounds(0, 0, size, size);
            holder.icon.setImageDrawable(drawable);
        } else if (panel == SuggestionType.SUGGESTED) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.sys);
            drawable.setBounds(0, 0, size, size);
            holder.icon.setImageDrawable(drawable);
            // A null or blank name hides the subtitle instead of showing empty text.
            if (((NoteDraft) items.get(pos)).getName() != null && ((NoteDraft) items.get(pos)).getName().trim().length() > 0) {
                holder.subtitle.setVisibility(View.VISIBLE);
                if (((NoteDraft) items.get(pos)).getName().contains(query)) {
                    int start = ((NoteDraft) items.get(pos)).getName().indexOf(query);
                    int end = start + query.length();
                    holder.subtitle.setText(
                            BrowserUtils.highlightText(start, end,
                                    ((NoteDraft) items.get(pos)).getName()));
                } else {
                    holder.subtitle.setText(((NoteDraft) items.get(pos)).getName());
                }
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            // The label must be non-null, because contains is called on it directly.
            if (((NoteDraft) items.get(pos)).getLabel().contains(query)) {
                int start = ((NoteDraft) items.get(pos)).getLabel().indexOf(query);
                int end = start + query.length();
                holder.title.setText(BrowserUtils.highlightText(start, end, ((NoteDraft) items.get(pos)).getLabel()));
            } else {
                holder.title.setText(((NoteDraft) items.get(pos)).getLabel());
            }
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(context.getString(R.string.surf_tip));
        } else {
            // Any other panel type, including HISTORY_URL from convertHistoryItems, is drawn as a
            // history row.
            if (((NoteDraft) items.get(pos)).getName() != null && ((NoteDraft) items.get(pos)).getName().trim().length() > 0) {
                holder.subtitle.setVisibility(View.VISIBLE);
                if (((NoteDraft) items.get(pos)).getName().contains(query)) {
                    int start = ((NoteDraft) items.get(pos)).getName().indexOf(query);
                    int end = start + query.length();
                    holder.subtitle.setText(
                            BrowserUtils.highlightText(start, end,
                                    ((NoteDraft) items.get(pos)).getName()));
                } else {
                    holder.subtitle.setText(((NoteDraft) items.get(pos)).getName());
                }
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            if (((NoteDraft) items.get(pos)).getLabel().contains(query)) {
                int start = ((NoteDraft) items.get(pos)).getLabel().indexOf(query);
                int end = start + query.length();
                holder.title.setText(BrowserUtils.highlightText(start, end, ((NoteDraft) items.get(pos)).getLabel()));
            } else {
                holder.title.setText(((NoteDraft) items.get(pos)).getLabel());
            }
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(context.getString(R.string.history_tip));
            Drawable drawable = context.getResources().getDrawable(R.drawable.history_new);
            drawable.setBounds(0, 0, size, size);
            holder.icon.setImageDrawable(drawable);
        }

        // Setting a click listener makes the detail view clickable, so taps on it are consumed
        // there with no effect.
        holder.detail.setOnClickListener(new NoOpClickListener(this));
        return view;
    }

    /**
     * Fixed detail text shown on SEARCH_HISTORY rows.
     */
    public String getSearchHint() {
        return "Search";
    }
}
