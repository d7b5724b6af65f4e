/*
 * Shows the registration success screen, adding the registerCountId saved by LoginActivity to the
 * tip5 text when one exists. Its close button routes on the fromSave preference exactly as the
 * login success screen does.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

public class RegisterSucessAcitivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_sucess);
        String text = PreferenceHelper.getString(this,
                "registerCountId");
        // A missing or blank id leaves tip5 as the layout sets it.
        if (text != null && text.trim().length() > 0) {
            TextView tip = (TextView) findViewById(R.id.tip5);
            // The text is joined with a space only before the id; with tip5 "A", id "123" and tip6
            // "B" it reads "A 123B".
            String str = getString(R.string.tip5) + " " + text
                    + getString(R.string.tip6);
            SpannableString spanned = new SpannableString(str);
            tip.setText(spanned);
        }
    }

    /**
     * finish only schedules the close, so the following startActivity still takes effect.
     */
    public void noteBtnClose$Click(View v) {
        finish();
        if (!PreferenceHelper.getBoolean(this, "fromSave")) {
            Intent intent = new Intent(this, NoteListActivity.class);
            startActivity(intent);
        } else {
            // the login began at "save page": the browser saves that page now
            PreferenceHelper.putBoolean(this, "fromSave", false);
            // fromSave was cleared just above, so only this one close sends the savePage action.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "savePage");
            startActivity(intent);
        }
    }
}
