/*
 * Shows the login success screen, putting the loginCountId saved by LoginActivity into the tip3
 * text when one exists. On close it goes either to the note list or back to the browser with a
 * savePage action, depending on the fromSave preference.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

public class LoginSucessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_success);
        ImageView title = (ImageView) findViewById(R.id.note_user_profile);
        title.setImageResource(R.drawable.title_note_logo);
        String text = PreferenceHelper.getString(this,
                "loginCountId");
        // A missing or blank id leaves tip3 with whatever text the layout gives it.
        if (text != null && text.trim().length() > 0) {
            TextView tip = (TextView) findViewById(R.id.tip3);
            // The saved id is substituted into the tip3 string resource through String.format.
            String str = String.format(getString(R.string.tip3), text);
            SpannableString spanned = new SpannableString(str);
            tip.setText(spanned);
        }
    }

    /**
     * finish only schedules the close, so the activity started after it still launches.
     */
    public void noteBtnClose$Click(View v) {
        finish();
        if (!PreferenceHelper.getBoolean(this, "fromSave")) {
            Intent intent = new Intent(this, NoteListActivity.class);
            startActivity(intent);
        } else {
            // the login began at "save page": the browser saves that page now
            PreferenceHelper.putBoolean(this, "fromSave", false);
            // The flag is cleared before leaving, so a later login that does not start from saving
            // a page goes to the note list.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "savePage");
            startActivity(intent);
        }
    }
}
