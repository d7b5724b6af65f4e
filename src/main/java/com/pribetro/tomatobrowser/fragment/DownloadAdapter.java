/*
 * Turns the owning DownloadFragment's item lists into list rows: every method reads
 * fragment.listMode, taking downloadingItems when it is 15 and completedItems for any other value.
 * getView reuses row views through a ViewHolder kept in the view's tag. It then lays out the row
 * by the item's getCount value (12, 13, or anything else) and picks an icon from the MIME type or
 * file extension. Finally it wires the action button to the fragment's controller, which pauses or
 * resumes by item id.
 */
package com.pribetro.tomatobrowser.fragment;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.model.item.NoteStats;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.LogFacade;
import com.pribetro.tomatobrowser.widget.RoundProgressBar;

class DownloadAdapter extends BaseAdapter {
	final DownloadFragment fragment;
	
	DownloadAdapter(DownloadFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// The isEmpty test yields the same zero that size() would; with the default listMode 17
		// this counts completedItems, which loadItems does not fill in that mode.
		if(fragment.listMode == 15)
			count = fragment.downloadingItems.isEmpty() ? count : fragment.downloadingItems.size();
		else 
			count= fragment.completedItems.isEmpty() ? count : fragment.completedItems.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		if(fragment.listMode == 15){
			// The 0 fallback is reached only for an empty list, where getCount already reports no
			// rows, so callers that cast the result to NoteStats do not receive it.
			return fragment.downloadingItems.isEmpty() ? 0 : fragment.downloadingItems.get(position);
		}else{
			return fragment.completedItems.isEmpty() ? 0 : fragment.completedItems.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		// This id is what AdapterContextMenuInfo.id carries, so the fragment restarts or deletes
		// by this value, not by position.
		if(fragment.listMode == 15)
			id = fragment.downloadingItems.isEmpty() ? id : ((NoteStats)fragment.downloadingItems.get(position)).getId();
		else
			id = fragment.completedItems.isEmpty() ? id : ((NoteStats)fragment.completedItems.get(position)).getId();
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh view is inflated and its children looked up once; the holder is stored as the
		// tag so later binds of a recycled row skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder(this);
			convertView = fragment.getActivity().getLayoutInflater()
					.inflate(R.layout.download_item_view, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.download_file_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.download_filename_tv);
			holder.sizeView = (TextView) convertView.findViewById(R.id.download_filesize_tv);
			holder.timeView = (TextView) convertView.findViewById(R.id.download_time_tv);
			holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.download_progress_bar);
			holder.actionButton = (Button) convertView.findViewById(R.id.downlaod_state_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NoteStats noteStats = null;
		if(fragment.listMode == 15)
			noteStats = ((NoteStats)fragment.downloadingItems.get(position));
		else 
			noteStats = ((NoteStats)fragment.completedItems.get(position));
		holder.nameView.setText(noteStats.getSubtitle() + "");
		// Value 12 shows the progress ring with the start drawable and a fixed 0kb/s speed. Each
		// branch sets every view's visibility because a recycled row may come from another state.
		if(noteStats.getCount() == 12){
			// The int casts keep only the low 32 bits, so sizes past 2147483647 bytes wrap before
			// reaching the progress bar.
			holder.progressBar.setMax((int) noteStats.getTotalSize());
			holder.progressBar.setProgress((int) noteStats.getDownloadedSize());
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setBackgroundResource(R.drawable.download_start_btn);
			holder.icon.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.timeView.setVisibility(View.VISIBLE);
			String totalSize = BrowserUtils.formatFileSize(noteStats.getTotalSize());
			String curSize =  BrowserUtils.formatFileSize(noteStats.getDownloadedSize());
			String downloadSizeTips = fragment.getActivity().getString(R.string.download_running_tips, "", curSize + "/" + totalSize,"0kb/s");
			holder.sizeView.setText(downloadSizeTips);
			holder.timeView.setText(R.string.remain_time);
		} else if(noteStats.getCount() == 13){
			holder.actionButton.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.timeView.setVisibility(View.GONE);
			String totalSize = BrowserUtils.formatFileSize(noteStats.getTotalSize());
			long curTime = System.currentTimeMillis();
			long downloadStart = noteStats.getTimestamp();
			String downloadSize = BrowserUtils.formatRelativeTime(fragment.getActivity(),curTime,downloadStart);
			String downloadSizeTips = fragment.getActivity().getString(R.string.download_finish_tips, totalSize+"",downloadSize);
			holder.sizeView.setText(downloadSizeTips);
		}else{
			holder.progressBar.setMax((int) noteStats.getTotalSize());
			holder.progressBar.setProgress((int) noteStats.getDownloadedSize());
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setBackgroundResource(R.drawable.download_pause_btn);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
			holder.timeView.setVisibility(View.VISIBLE);
			String totalSize = BrowserUtils.formatFileSize(noteStats.getTotalSize());
			String curSize =  BrowserUtils.formatFileSize(noteStats.getDownloadedSize());
			long statTime = noteStats.getTimestamp();
			long subTime = System.currentTimeMillis() - statTime;
			// bytes per millisecond, integer division
			float speed = subTime != 0 ? noteStats.getDownloadedSize() / subTime : 0;
			// Example: 5,000,000 bytes over 10,000 ms gives 500, shown as 500.0kb/s. With a
			// 10,000,000 total, (10,000,000 - 5,000,000) / 500 = 10000 goes to formatDuration.
			// Below one byte per elapsed millisecond the speed truncates to 0 and this falls to
			// the 00:00:00 branch.
			if(speed != 0){
				String curSpeed =  speed + "kb/s";
				long remainTime = (long) ((noteStats.getTotalSize() - noteStats.getDownloadedSize()) / speed);
				String remainTimeTxt = BrowserUtils.formatDuration(remainTime,fragment.getActivity());
				String downloadSizeTips = fragment.getActivity().getString(R.string.download_running_tips, "", curSize + "/" + totalSize,curSpeed);
				holder.sizeView.setText(downloadSizeTips);
				holder.timeView.setText(remainTimeTxt);
				LogFacade.debug("DownloadFragment", "statTime: " + statTime +
						" | subTime: " + subTime +
						" | speed: " + speed +
						"| remainTime: " + remainTimeTxt );

			}else{
				String downloadSizeTips = fragment.getActivity().getString(R.string.download_running_tips, "", curSize + "/" + totalSize,"0kb/s");
				holder.sizeView.setText(downloadSizeTips);
				holder.timeView.setText("00:00:00");
			}
		}
		// Checks run in order and the first match wins; each MIME test comes before its extension
		// test, and txt and doc ignore case while mp3 and pdf do not.
		String mType = noteStats.getNote();
		String filename = noteStats.getTag();
		if(TextUtils.isEmpty(filename)){
			holder.icon.setImageResource(R.drawable.unknown);
		}else{
			// With no dot, lastIndexOf gives -1, so the whole name becomes the extension;
			// report.txt yields txt.
			String fExtr = filename.substring(filename.lastIndexOf(".") + 1);
			if("application/vnd.android.package-archive".equals(mType)){
				holder.icon.setImageResource(R.drawable.apk);
			}else if("text/plain".equals(mType) || "txt".equalsIgnoreCase(fExtr)){
				holder.icon.setImageResource(R.drawable.text);
			}else if("audio/mpeg".equals(mType) || "mp3".equals(fExtr)){
				holder.icon.setImageResource(R.drawable.music);
			}else if("application/vnd.ms-powerpoint".equalsIgnoreCase(mType) || "pdf".equals(fExtr)){
				holder.icon.setImageResource(R.drawable.pdf);
			}else if("application/msword".equals(mType) || "doc".equalsIgnoreCase(fExtr) ){
				holder.icon.setImageResource(R.drawable.word);
			}else{
				holder.icon.setImageResource(R.drawable.unknown);
			}
		}
		// The position rides in the button's tag and is read back at click time, because the
		// listener is replaced on every bind. The click looks the item up again in the list for
		// the current listMode.
		holder.actionButton.setTag(position);
		holder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				NoteStats	clickItem = null;
				if(fragment.listMode == 15)
					clickItem = ((NoteStats)fragment.downloadingItems.get(pos));
				else 
					clickItem = ((NoteStats)fragment.completedItems.get(pos));
				if(clickItem != null){
					int itemState = clickItem.getCount();
					// Value 11 pauses and 12 resumes, by item id; any other value leaves the click
					// without effect.
					if(itemState == 11){
						fragment.controller.pauseDownload(clickItem.getId());
					}else if(itemState == 12){
						fragment.controller.resumeDownload(clickItem.getId());
					}
				}
			}
		});
		return convertView;
	}

}
