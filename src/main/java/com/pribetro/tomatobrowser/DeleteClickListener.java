/*
 * Deletes a history entry when its clear button is tapped, using the Long id HistoryAdapter stored
 * in the button's tag, then reloads the list and shows a toast.
 */
package com.pribetro.tomatobrowser;

import android.view.View;
import android.widget.Toast;

import com.pribetro.tomatobrowser.provider.HistoryProvider;

class DeleteClickListener implements View.OnClickListener {
	final HistoryAdapter adapter;
	
	DeleteClickListener(HistoryAdapter historyadapter)
	{
		super();
		adapter = historyadapter;
	}

	public void onClick(View view)
	{
		long id = ((Long) view.getTag()).longValue();
		HistoryProvider.deleteById(adapter.activity.getContentResolver(), id);
		adapter.activity.loadHistory();
		Toast.makeText(adapter.activity, R.string.history_delete_tips,Toast.LENGTH_SHORT).show();
	}
}
