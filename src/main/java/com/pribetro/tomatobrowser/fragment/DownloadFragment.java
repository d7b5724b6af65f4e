/*
 * Shows one list of downloads, chosen by listMode (15 or 16), and keeps it current. The hosting
 * DownloadActivity supplies the controller in onViewCreated. loadItems then queries the controller
 * with listMode, rebuilds the matching list, and posts to handler, which calls
 * notifyDataSetChanged on the adapter. While the fragment is resumed, a DownloadObserver on
 * DownloadsContract.CONTENT_URI reruns loadItems on each change. Taps open finished items in
 * another app, and a long press offers repeat and delete.
 */
package com.pribetro.tomatobrowser.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pribetro.tomatobrowser.DownloadActivity;
import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.download.DownloadController;
import com.pribetro.tomatobrowser.download.DownloadQuery;
import com.pribetro.tomatobrowser.download.DownloadsContract;
import com.pribetro.tomatobrowser.model.item.NoteStats;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.widget.ListViewWithCatch;

import java.io.File;
import java.util.ArrayList;

public class DownloadFragment extends Fragment{
	private ListViewWithCatch listView;
	DownloadAdapter adapter;
	/**
	 * Raw lists of NoteStats, read directly by DownloadAdapter and the listeners here; only the
	 * list for the current listMode is rebuilt.
	 */
	ArrayList downloadingItems = new ArrayList();
	ArrayList completedItems = new ArrayList();
	DownloadController controller;
	private DownloadObserver observer = new DownloadObserver(this);
	// 15 shows downloadingItems, 16 shows completedItems
	int listMode = 17;
	
	/**
	 * Any message refreshes the adapter, whatever its what value. The no-argument Handler binds to
	 * the looper of the thread that builds the fragment, so the refresh runs there.
	 */
	Handler handler =new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		};
		
	};
	
	private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Outside modes 15 and 16 the value stays 0, so only delete is offered; menu ids 1 and
			// 2 are the cases handled in onContextItemSelected.
			int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			int downloadStatus = 0;
			if(listMode == 16)
				downloadStatus = ((NoteStats)completedItems.get(position)).getCount();
			else if(listMode == 15)
				downloadStatus = ((NoteStats)downloadingItems.get(position)).getCount();
			if (downloadStatus == 13|| downloadStatus == 14){
				menu.add(0, 1, 1, R.string.download_repeat);
			} 
			menu.add(0, 2, 2, R.string.download_delete);
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// getItemAtPosition returns the adapter's getItem value; only items whose getCount is
			// 13 are opened, and other taps do nothing.
			NoteStats noteStats = (NoteStats) parent.getItemAtPosition(position);
			if (noteStats.getCount() == 13) {
				String noteSub = noteStats.getSubtitle();
				// Branches test the getSubtitle suffix and the getNote MIME string in order; the
				// first match sets the file from getTag and a type. The apk test has no dot, so
				// any name ending in apk matches. If nothing matches, the intent has no data and
				// startActivity is still tried.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// 调用系统程序打开
				if (noteSub.endsWith("apk")) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse("file://"+ noteStats.getTag()), "application/vnd.android.package-archive");
				} else if ("text/plain".equalsIgnoreCase(noteStats
						.getNote()) || noteSub.endsWith(".txt")) {
					intent.addCategory(Intent.CATEGORY_DEFAULT);  
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), "text/plain");  
				} else if ("audio/mpeg".equalsIgnoreCase(noteStats.getNote()) || noteSub.endsWith(".3gp") || noteSub.endsWith(".mp4")) {
					// For audio, 3gp or mp4 files the type passed is getNote as stored, not a
					// fixed MIME string.
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), noteStats.getNote());
				}else if ("application/vnd.ms-powerpoint".equalsIgnoreCase(noteStats.getNote()) || noteSub.endsWith(".ppt")) {
					intent.addCategory(Intent.CATEGORY_DEFAULT);  
	                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), noteStats.getNote());  
				}else if ("application/msword".equalsIgnoreCase(noteStats.getNote())) {
				    intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), noteStats.getNote());  
				}else if (noteSub.endsWith(".pdf")) {
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), "application/pdf");  
				}else if (noteSub.endsWith(".chm")) {
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), "application/x-chm");  
			    	}else if (noteSub.endsWith(".excel")) {
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), "application/vnd.ms-excel");  
				}else if (noteSub.endsWith(".jpg")) {
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.setDataAndType(Uri.fromFile(new File(noteStats.getTag())), "image/*");  
				}
				
				// a file that no app opens stays as it is
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}; 
	
	public DownloadFragment() {

	}
	
	/**
	 * Only 15 and 16 make loadItems fill a list; the default 17 fills neither. The value is read
	 * on every call, so a change shows only after another loadItems.
	 */
	public void setListMode(int listMode) {
		this.listMode = listMode;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.listview_layout, container,false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListViewWithCatch) view.findViewById(R.id.download_listview);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		listView.setOnItemClickListener(itemClickListener);
		adapter = new DownloadAdapter(this);
		listView.setAdapter(adapter);
		// The controller is the host's downloadManager field, so the cast requires a
		// DownloadActivity host; it must be set before loadItems runs.
		controller = ((DownloadActivity) getActivity()).downloadManager;
		loadItems();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairing unregister here with register in onResume stops reloads while the fragment is
		// paused.
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// notifyForDescendants is true, so changes to any URI below CONTENT_URI also trigger a
		// reload.
		getActivity().getContentResolver().registerContentObserver(
				DownloadsContract.CONTENT_URI, true, observer);
	}
	
	public void loadItems() {
		DownloadQuery query = new DownloadQuery().setOnlyVisible(true);
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column;
		// last_modified_timestamp alone uses getColumnIndex, which gives -1 when missing.
		Cursor cursor = controller.query(query, listMode);
		int idColumn = cursor.getColumnIndexOrThrow("_id");
		int titleColumn = cursor.getColumnIndexOrThrow("title");
		int referColumn = cursor.getColumnIndexOrThrow("uri");
		int statusColumn = cursor.getColumnIndexOrThrow("status");
		int totalSizeColumn = cursor.getColumnIndexOrThrow("total_size");
		int downloadSizeColumn = cursor.getColumnIndexOrThrow("bytes_so_far");
		int subTitleColumn = cursor.getColumnIndexOrThrow("_data");
		int mimeTypeColumn = cursor.getColumnIndexOrThrow("media_type");
		int statTimeColumn = cursor.getColumnIndex("last_modified_timestamp");
		// Only the list for the current mode is cleared and refilled, so the other list keeps
		// whatever an earlier mode loaded.
		if(listMode == 16){
			completedItems.clear();
		}else if(listMode == 15){
			downloadingItems.clear();
		}
		while (cursor.moveToNext()) {
			long id = cursor.getLong(idColumn);
			String title = cursor.getString(titleColumn);
			String refer = cursor.getString(referColumn);
			String mimeType = cursor.getString(mimeTypeColumn);
			long totalSize = cursor.getLong(totalSizeColumn);
			long downloadSize = cursor.getLong(downloadSizeColumn);
			int downloadStatus = cursor.getInt(statusColumn);
			String filePath = cursor.getString(subTitleColumn);
			long statTime = cursor.getLong(statTimeColumn);
			
			Logger.debug("DownloadFragment",title + "|" + downloadStatus +"|" + totalSize + "|" + downloadSize );
			NoteStats noteStats = new NoteStats();
			noteStats.setId(id);
			noteStats.setTotalSize(totalSize);
			noteStats.setDownloadedSize(downloadSize);
			noteStats.setFilePath(filePath);
			noteStats.setStatus(downloadStatus);
			noteStats.setTitle(title);
			noteStats.setUri(refer);
			noteStats.setMimeType(mimeType);
			noteStats.setTimestamp(statTime);
			if(listMode == 16){
				completedItems.add(noteStats);
			}
			else if(listMode == 15)
				downloadingItems.add(noteStats);
		}
		// The cursor is closed before the refresh; the adapter reads only the copied lists.
		cursor.close();
		// Posting instead of calling notifyDataSetChanged directly defers the refresh to the
		// handler's thread.
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// This id comes from DownloadAdapter.getItemId, that is the item's NoteStats id.
		long id = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
		switch (itemId) {
		case 1:
			controller.restartDownload(id);
			break;
		case 2:
			// Delete reloads at once; restart does not reload here.
			controller.deleteDownloads(new long[]{id});
			loadItems();
			break;
		default:
			break;
		}
		// Returns true for every item id, including ones this fragment did not add, marking them
		// all as handled.
		return true;
	}
}
