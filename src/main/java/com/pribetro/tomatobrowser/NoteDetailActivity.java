/*
 * Shows one note and sends the user's actions through NoteSyncWorker. onCreate picks the mode from
 * the parceled note. An empty title means a note not stored yet, so delete and report are hidden.
 * A FETCHED note hides the editor and requests its snapshot. Each request goes through send, which
 * adds the note's title as itid. Each reply arrives at resultHandler, which picks by message code:
 * close with RESULT_OK, show the snapshot, or report success.
 */
package com.pribetro.tomatobrowser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ResponseChecker;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;
import com.pribetro.tomatobrowser.util.Base64Utils;
import com.pribetro.tomatobrowser.widget.AutoEditView;
import com.pribetro.tomatobrowser.widget.NoZoomWebView;

import org.json.JSONObject;

/**
 * One note: a typed note can be edited and saved, a clipped page is shown from its snapshot on the
 * server. A note from the server can also be deleted or reported.
 */
public class NoteDetailActivity extends BrowserBaseActivity {

	Dialog loadingDialog;
	NoteItemBase note;
	AutoEditView textView;
	NoZoomWebView webView;
	NoteSyncWorker task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and setContentView, because window features must be set
		// before content is added.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_detail);
		note = getIntent().getParcelableExtra("note");
		// Without a note extra, the screen opens a blank self-edited note, which save treats as
		// new.
		if (note == null) {
			note = new NoteItemBase();
			note.setTitle("");
			note.setNoteType(NoteType.SELF_EDIT);
		}
		loadingDialog = new ProgressDialog(this);
		((TextView) findViewById(R.id.title_name)).setText(R.string.note_detail_title);
		textView = (AutoEditView) findViewById(R.id.note_text);
		webView = (NoZoomWebView) findViewById(R.id.note_web);
		ImageButton backButton = (ImageButton) findViewById(R.id.backbtn);
		Button saveButton = (Button) findViewById(R.id.note_save);
		Button deleteButton = (Button) findViewById(R.id.note_delete);
		Button reportButton = (Button) findViewById(R.id.note_report);
		backButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		reportButton.setOnClickListener(clickListener);
		if (TextUtils.isEmpty(note.getTitle())) {
			deleteButton.setVisibility(View.GONE);
			reportButton.setVisibility(View.GONE);
		}
		if (note.getType() == NoteType.FETCHED) {
			textView.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			webView.setWebViewClient(new UrlOpenerClient(this));
			loadingDialog.show();
			send(Action.GET_SNAPSHOT, new Bundle());
		} else {
			webView.setVisibility(View.GONE);
			// For typed notes the author field holds the note text; null is shown as empty.
			textView.setText(note.getAuthor() == null ? "" : note.getAuthor());
			if (TextUtils.isEmpty(note.getTitle())) {
				// A new note opens straight in edit mode.
				textView.showEditText();
			}
		}
	}

	private void send(Action action, Bundle data) {
		data.putString("itid", note.getTitle());
		// Each request gets a new worker named after the action in lower case; task keeps only the
		// latest one.
		task = new NoteSyncWorker(action.name().toLowerCase(), this, "", action);
		task.setHandler(resultHandler);
		Message msg = new Message();
		msg.setData(data);
		task.sendMessage(msg);
	}

	/**
	 * A new note goes to the server when logged in, else it is kept on this device; a note from
	 * the server is updated there.
	 */
	void save() {
		String text = textView.getText();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		Bundle data = new Bundle();
		data.putString("content", text);
		data.putString("url", "");
		data.putString("type", "text");
		if (!TextUtils.isEmpty(note.getTitle())) {
			send(Action.UPDATE, data);
		} else if (PreferenceHelper.getBoolean(this, "isLogin")) {
			send(Action.SAVE, data);
		} else {
			// For the device-only store, the text goes into the note's author field and the whole
			// note is parceled along.
			note.setAuthor(text);
			data.putParcelable("note", note);
			send(Action.SAVE_SELF_EDIT_NOTE, data);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.note_save:
				save();
				break;
			case R.id.note_delete:
				send(Action.DELETE, new Bundle());
				break;
			case R.id.note_report:
				send(Action.REPORT, new Bundle());
				break;
			default:
				finish();
				break;
			}
		}
	};

	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 9 closes the screen at once, without reading any result.
			if (msg.what == 9) {
				setResult(RESULT_OK);
				finish();
				return;
			}
			JSONObject result = null;
			try {
				// A missing or malformed result string leaves result null.
				result = new JSONObject(msg.getData().getString("result"));
			} catch (Exception e) {
				// no reply from the server
			}
			// Only a missing reply gets the generic error toast here. A reply the checker rejects
			// just closes the loading dialog.
			if (result == null || !ResponseChecker.isSuccessResponse(result, NoteDetailActivity.this)) {
				if (result == null) {
					Toast.makeText(NoteDetailActivity.this, R.string.request_err_tip, Toast.LENGTH_SHORT).show();
				}
				loadingDialog.cancel();
				return;
			}
			// Code 6 carries the snapshot. Its base64 content is decoded and loaded as HTML with
			// the page's own URL as base, so relative links and images resolve against that
			// address.
			if (msg.what == 6) {
				try {
					JSONObject snapshot = result.getJSONObject("data");
					webView.loadDataWithBaseURL(snapshot.optString("url"),
							Base64Utils.decodeBase64(snapshot.getString("content")), "text/html", "utf-8", null);
				} catch (Exception e) {
					// A malformed snapshot closes the loading dialog and leaves the page empty.
					loadingDialog.cancel();
				}
			} else if (msg.what == 7) {
				Toast.makeText(NoteDetailActivity.this, R.string.report_success, Toast.LENGTH_SHORT).show();
			} else {
				// Any other successful reply, such as save, update or delete, ends the screen with
				// RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
		}
	};
}
