/*
 * Lets the user type feedback and hands it to a mail app they choose. onCreate wires the back and
 * send buttons to one shared listener, which tells them apart by comparing the clicked view with
 * backButton. The send path builds a mailto intent from string resources and closes this screen
 * once the chooser is started.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Contact us: the user writes a message, which is handed to a mail app addressed to the makers.
 */
public class FeedBackActivity extends Activity {
	ImageButton backButton;
	EditText contentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		backButton = (ImageButton) findViewById(R.id.backbtn);
		((TextView) findViewById(R.id.title_name)).setText(R.string.feedback_title);
		contentEdit = (EditText) findViewById(R.id.feedback_content);
		backButton.setOnClickListener(clickListener);
		findViewById(R.id.feedback_send).setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than the back button counts as send. With an empty text field nothing
			// happens, and the screen stays open.
			if (v == backButton) {
				finish();
			} else if (!TextUtils.isEmpty(contentEdit.getText())) {
				// ACTION_SENDTO with a mailto: URI offers only apps that handle mail addresses,
				// and the chooser asks which one to use.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_mail)));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
				intent.putExtra(Intent.EXTRA_TEXT, contentEdit.getText().toString());
				startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
				finish();
			}
		}
	};
}
