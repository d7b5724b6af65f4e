/*
 * Lets the user add a home-page shortcut, or edit or delete an existing one. The URL can be typed
 * or picked from rows of the ten most visited and the ten most recent history entries. The caller
 * passes an optional "url" and "id", and an id of -1 or no id means a new entry. Changes go
 * through FavoriteDao and are reported with result code 277, which carries the final url and id in
 * every case except delete.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetro.tomatobrowser.database.FavoriteDao;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.UrlUtils;
import com.pribetro.tomatobrowser.widget.ItemType;

import java.util.List;

public class AddToHomeActivity extends Activity {
	String TAG = "AddToHomeActivity";
	private ImageButton addButton;
	Button deleteButton;
	EditText urlEdit;
	private ListView mostVisitedListView, recentListView;
	ImageButton backButton;
	public FavoriteDao shortcutStore;
	private TextView titleView;
	/**
	 * Id of the favorite being edited; -1 means none, and addFavorite replaces it with the id of
	 * the inserted row.
	 */
	long itemId;
	String originalUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_to_home);
		
		deleteButton=(Button) findViewById(R.id.del_btn);
		backButton=(ImageButton) findViewById(R.id.backbtn);
		titleView=(TextView) findViewById(R.id.title_name);
		titleView.setText(R.string.add_page_to_home_title);
		backButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		addButton = (ImageButton) findViewById(R.id.add_page_by_btnView);
		urlEdit = (EditText) findViewById(R.id.add_page_by_editView);
		mostVisitedListView = (ListView) findViewById(R.id.add_page_by_listView1);
		recentListView = (ListView) findViewById(R.id.add_page_by_listView2);
		addButton.setOnClickListener(clickListener);
		// Both lists are capped at 10 rows. The most visited list is ordered by visits descending
		// and the recent list by the default order.
		List<ItemCover> recentItems = HistoryProvider.queryHistory(
				getContentResolver(), null, 10);
		List<ItemCover> mostVisitedItems = HistoryProvider.queryHistory(
				getContentResolver(), "visits DESC", 10);
		AddToHomeAdapter mostVisitedAdapter = new AddToHomeAdapter(this, mostVisitedItems);
		mostVisitedListView.setAdapter(mostVisitedAdapter);
		AddToHomeAdapter recentAdapter = new AddToHomeAdapter(this, recentItems);
		recentListView.setAdapter(recentAdapter);
		BrowserUtils.setListViewHeight(mostVisitedListView,0);
		BrowserUtils.setListViewHeight(recentListView,0);
		// A non-empty incoming url marks edit mode: it fills the field and reveals the delete
		// button.
		originalUrl=getIntent().getStringExtra("url");
		itemId=getIntent().getLongExtra("id", -1);
		if(!TextUtils.isEmpty(originalUrl)){
			urlEdit.setText(originalUrl);
			deleteButton.setVisibility(View.VISIBLE);
		}
		// Puts the cursor after the filled-in text, or at 0 when the field is empty.
		urlEdit.setSelection(urlEdit.getText().length());
		shortcutStore= FavoriteDao.getInstance(this);
	}
	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==backButton){
				finish();
			}
			else if(v==deleteButton){
				// Deletes by the passed id, cast to int, and returns 277 with no data intent.
				shortcutStore.deleteFavoriteById((int) itemId);
				setResult(277);
				finish();
			}
			else{
				String url=urlEdit.getText().toString();
				if(TextUtils.isEmpty(url)){
					Toast.makeText(AddToHomeActivity.this, R.string.add_page_to_home_empt, Toast.LENGTH_SHORT).show();
					return;
				}else{
					// saveUrl also calls finish and may set a result, but the setResult below runs
					// after it, so the caller always receives this url and id.
					if(itemId==-1)
						itemId=addFavorite(url);
					else 
						saveUrl(url);
					Intent i=new Intent();
					i.putExtra("url", url);
					i.putExtra("id", itemId);
					setResult(277, i);
					finish();
				}
			}
		}
	};
	/**
	 * Inserts a new, unselected favorite that stores the current time in its fileSize field, and
	 * returns the id that insertFavorite gives back.
	 */
	final long addFavorite(String url) {
		ItemCover item = new ItemCover();
		item.setPath(url);
		item.setSelected(false);
		item.setFileSize(System.currentTimeMillis());
		item.setBadge(ItemType.FAVORITE);
		return shortcutStore.insertFavorite(item, ItemType.FAVORITE);
	}
	final void saveUrl(String url) {
		// With no original url, the capture is always cleared. Otherwise it is cleared only when
		// the host changes: editing a.com/x to A.com/y keeps the capture and sets no result if
		// UrlUtils.extractHost yields a.com and A.com, which equalsIgnoreCase treats as equal.
		if(TextUtils.isEmpty(originalUrl)){
			shortcutStore.clearFavoriteCapture(itemId, url);
			Intent i=new Intent();
			i.putExtra("url", url);
			i.putExtra("id", itemId);
			setResult(277, i);
		}else{
			if(!UrlUtils.extractHost(url).equalsIgnoreCase(UrlUtils.extractHost(originalUrl))){
				shortcutStore.clearFavoriteCapture(itemId, url);
				Intent i=new Intent();
				i.putExtra("url", url);
				i.putExtra("id", itemId);
				setResult(277, i);
			}
		}
		finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the URL stored on the tapped view under the R.string.url tag key. Only a true
			// edit, with both an id and an original url, goes through saveUrl; any other tap
			// inserts a new favorite, even when an id was passed.
			String url = (String) v.getTag(R.string.url);
			if(itemId!=-1&&!TextUtils.isEmpty(originalUrl))
				saveUrl(url);
			else{
				itemId = addFavorite(url);
				Intent i=new Intent();
				i.putExtra("url", url);
				i.putExtra("id", itemId);
				setResult(277, i);
				finish();
			}
		}
	};
}
