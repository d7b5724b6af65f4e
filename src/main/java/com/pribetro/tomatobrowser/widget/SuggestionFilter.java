/*
 * Builds suggestion lists for SuggestionAdapter. performFiltering, which Filter runs off the UI
 * thread, merges three sources: nation URL matches (only when isNeedUpdateUrls is set), matching
 * history entries and stored search suggestions. It sorts them with NameComparator and caps them
 * at maxItems. publishResults then installs that list as adapter.items on the UI thread. An empty
 * or null query republishes a copy of the previous filteredItems.
 */
package com.pribetro.tomatobrowser.widget;

import android.widget.Filter;

import com.pribetro.tomatobrowser.database.GlobalNationDatabase;
import com.pribetro.tomatobrowser.database.LocaleNationDatabase;
import com.pribetro.tomatobrowser.database.SearchHistoryStore;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.sync.NameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SuggestionFilter extends Filter
{
	final SuggestionAdapter adapter;
	SuggestionFilter(SuggestionAdapter sa)
	{
		this.adapter=sa;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) 
	{
		adapter.items=(List<NoteDraft>)results.values;
		if(results.count>0)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter.notifyDataSetInvalidated();
		}
	}
	@Override
	protected FilterResults performFiltering(CharSequence constraint) 
	{
		FilterResults r=new FilterResults();
		if(constraint!= null && constraint.length()!=0)
		{
			// The raw query goes to the static SuggestionAdapter.query, while matching uses the
			// lower-cased copy.
			SuggestionAdapter.query=constraint.toString();
			String match=constraint.toString().toLowerCase();
			// Each query starts a fresh list. The nation URL database is queried only when this
			// flag is set; the sources below are appended in either case.
			adapter.filteredItems=new ArrayList<NoteDraft>();
			if(PreferenceHelper.getBoolean(adapter.context,"isNeedUpdateUrls")){//需要更新urls变量
				// A non-blank country other than global selects the locale database; a null, blank
				// or global country falls back to the global one.
				if(PreferenceHelper.getString(adapter.context,"country")!=null && PreferenceHelper.getString(adapter.context,"country").trim().length()>0
						&& !PreferenceHelper.getString(adapter.context,"country").equals("global")){
					LocaleNationDatabase ndb=LocaleNationDatabase.getInstance(adapter.context);
					adapter.filteredItems=ndb.searchUrls(match);
				}else{//未设置国别或国别为“global”时使用全球库
					GlobalNationDatabase ndb=GlobalNationDatabase.getInstance(adapter.context);
					adapter.filteredItems=ndb.searchUrls(match);
				}
			}
			List<ItemCover> hitems=HistoryProvider.queryHistory(adapter.context.getContentResolver(),null,5,match);
			ArrayList<NoteDraft> convertedUrls=adapter.convertHistoryItems(hitems);
			// Covers a database search that returned null, so the appends below always have a list
			// to add to.
			if(adapter.filteredItems==null){
				adapter.filteredItems=new ArrayList<NoteDraft>();
			}
			if(convertedUrls!=null && convertedUrls.size()>0 ){
				adapter.filteredItems.addAll(convertedUrls);
			}
			SearchHistoryStore ssStore=SearchHistoryStore.getInstance(adapter.context);
			if(adapter.filteredItems==null){
				adapter.filteredItems=new ArrayList<NoteDraft>();
			}
			ArrayList<NoteDraft> outerSuggestions=ssStore.querySearchSuggestions(match);
			if(outerSuggestions!=null && outerSuggestions.size()>0){
				adapter.filteredItems.addAll(outerSuggestions);
			}			
			Collections.sort(adapter.filteredItems,new NameComparator());
			if(adapter.filteredItems.size()>adapter.maxItems)
			{
				// subList is a view over filteredItems: with 12 results and maxItems 8, the first
				// 8 after sorting are published.
				r.values=adapter.filteredItems.subList(0, adapter.maxItems);
			}
			else
			{
				r.values=adapter.filteredItems;
			}
			// publishResults only tests whether count is above 0, to choose notifyDataSetChanged
			// over notifyDataSetInvalidated.
			r.count=adapter.filteredItems.size();
		}
		else
		{
			// Copied under adapter.lock, so the published list is a separate list from
			// filteredItems.
			synchronized(adapter.lock)
			{
				ArrayList<NoteDraft> baseItems=new ArrayList<NoteDraft>(adapter.filteredItems);
				r.values=baseItems;
				r.count=baseItems.size();
			}
		}
		return r;
	}
}
