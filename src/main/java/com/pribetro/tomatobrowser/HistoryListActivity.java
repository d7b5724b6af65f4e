/*
 * Shows browsing history as a list whose row 0 is a made-up header, followed by every entry
 * HistoryProvider.queryAllHistory returns. Tapping an entry opens it in MainActivity and closes
 * this screen, while tapping the URL bar opens the input dialog inherited from
 * BrowserBaseActivity. Clearing history reloads the list and sets a flag. When that flag is set,
 * leaving by the back button or the back key returns result code 273.
 */
package com.pribetro.tomatobrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.util.DialogUtils;
import com.pribetro.tomatobrowser.widget.ItemType;

import java.util.ArrayList;
import java.util.List;

public class HistoryListActivity extends BrowserBaseActivity {
	ImageButton noteLogoButton,menuButton;
	private ListView historyList;
	private HistoryAdapter adapter;
	TextView urlText;
	/**
	 * Set once history has been cleared; it decides whether leaving reports 273.
	 */
	private boolean cleared=false;
	List<ItemCover> items=new ArrayList<ItemCover>();
	Handler handler = new Handler() {
		public void handleMessage(Message m) {
			// A message with what 1 opens the soft keyboard on urlInput; this handler is passed to
			// showInputDialog.
			if (m.what == 1) {
				DialogUtils.showSoftInput(HistoryListActivity.this, urlInput);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setCustomView(R.layout.page_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		setContentView(R.layout.activity_history);
		initHistoryViews();
	}
	private void initHistoryViews(){
		noteLogoButton=(ImageButton) findViewById(R.id.btn_noteLogo);
		menuButton=(ImageButton) findViewById(R.id.btn_menu);
		urlText=(TextView) findViewById(R.id.UrlText);
		historyList = (ListView) findViewById(R.id.history_listview);
		noteLogoButton.setOnClickListener(clickListener);
		menuButton.setOnClickListener(clickListener);
		urlText.setOnClickListener(clickListener);
		historyList.setOnItemClickListener(itemClickListener);
		loadHistory();
	}
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==menuButton){
				// items.size()-1 is the number of history entries, not counting the header row.
				showMenu(items.size()-1,menuButton);
			}
			else if(v==noteLogoButton){
				Intent i=new Intent(HistoryListActivity.this,NoteListActivity.class);
				startActivity(i);
			}
			else if(v==cancelButton){
				inputDialog.dismiss();
			}
			else if(v==urlText){
				// Created on first use and then reused.
				if(urlListener==null)
					urlListener=new HistoryOpenListener(HistoryListActivity.this);
				showInputDialog(clickListener, urlListener,handler);
			}
		}
	};
	/**
	 * Refills items in place, then either creates the adapter or notifies it, so items stays the
	 * same list object for the activity's whole life.
	 */
	final void loadHistory(){
		items.clear();
		ItemCover item=new ItemCover();
		// The header has source id -1, and onItemClick skips position 0, so tapping the header
		// never opens anything.
		item.setSourceId(-1);
		item.setName(getString(R.string.history_header));
		item.setSelected(false);
		item.setFileSize(System.currentTimeMillis());
		item.setRatio(1);
		item.setBadge(ItemType.HISTORY);
		items.add(item);
		items.addAll(HistoryProvider.queryAllHistory(getContentResolver()));
		if(adapter==null){
			adapter=new HistoryAdapter(this);
			historyList.setAdapter(adapter);
		}
		else adapter.notifyDataSetChanged();
	}
	/**
	 * Public with a single View parameter, which is the signature an android:onClick layout
	 * attribute needs.
	 */
	public void clearHistroy$Click(View v){
		HistoryProvider.clearHistory(getContentResolver(), true, false);
		loadHistory();
		cleared=true;
		Toast.makeText(HistoryListActivity.this, R.string.history_clear_success, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void menuClearHistoryClick(View v){
		// the menu's clear also empties this list and is reported on leaving
		super.menuClearHistoryClick(v);
		clearHistroy$Click(v);
	}
	public void backHistroy$Click(View v){
		if(cleared) setResult(273);
		finish();
	}
	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event) {
		// Acts on ACTION_DOWN of the back key and returns true, consuming the event instead of
		// passing it on to the default back handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(cleared) setResult(273);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public void onStart() {
	   super.onStart();
	   // Each session started here is ended in onStop.
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	/** 打开选中 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(position!=0){
				Intent intent = new Intent(HistoryListActivity.this, MainActivity.class);
				// The position is used directly as an index into items, whose index 0 is the
				// header.
				intent.setData(Uri.parse(items.get(position).getPath()));
				startActivity(intent);
				finish();
			}
		}
	};
	
}
