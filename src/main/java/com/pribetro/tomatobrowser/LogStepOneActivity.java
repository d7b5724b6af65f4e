/*
 * Collects an email address, checks its format on the device, and asks the server whether that
 * address is already registered before moving on to the password screen. The Done key and the next
 * button both lead to checkMail. checkMail disables the button, starts the loading animation and
 * enqueues a CHECK request on an AuthWorker, with requestHandler as its callback. requestHandler
 * first restores the button and hides the spinner, then parses the JSON result. Only a code of 200
 * that ResponseChecker accepts, arriving with message what 4, reaches onCheckResult. onCheckResult
 * opens LoginActivity with the address and an isNew flag, then closes this screen.
 */
package com.pribetro.tomatobrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetro.tomatobrowser.net.ResponseChecker;
import com.pribetro.tomatobrowser.net.UserAction;
import com.pribetro.tomatobrowser.sync.AuthWorker;
import com.pribetro.tomatobrowser.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogStepOneActivity extends Activity {
    EditText mailInput;
    Button nextButton;
    ImageView loadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_first_step);
        initViews();
    }

    private void initViews() {
        mailInput = (EditText) findViewById(R.id.mail);
        mailInput.requestFocus();
        mailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the default keyboard handling
                // still runs after the check starts.
                if (actionId == EditorInfo.IME_ACTION_DONE) {// 完成
                    // Passing null is fine because nextClick never reads its View argument.
                    nextClick(null);
                }
                return false;
            }
        });
        nextButton = (Button) findViewById(R.id.log_next_step);
        ImageView title = (ImageView) findViewById(R.id.note_user_profile);
        title.setImageResource(R.drawable.title_note_logo);
        loadView = (ImageView) findViewById(R.id.load_view);
    }

    /**
     * Reads whatever text is in the field at tap time and hands it on unchanged; checkMail does
     * all validation.
     */
    public void nextClick(View v) {
        String mail = mailInput.getText().toString();
        checkMail(mail);
    }

    /**
     * Blank or whitespace-only input shows the completion tip, and input that fails
     * NetworkUtils.isValidEmail shows the format tip. Only input that passes both starts a
     * request. The text is validated and sent as typed, not trimmed.
     */
    private void checkMail(String mail) {
        if (mail != null && mail.trim().length() > 0) {
            if (NetworkUtils.isValidEmail(mail)) {// 格式正确

                // Disabling the button keeps a second tap from enqueuing a duplicate request while
                // one is pending; requestHandler makes it clickable again whatever the outcome.
                nextButton.setClickable(false);
                loadView.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.refresh_anim);
                loadView.startAnimation(anim);

                AuthWorker worker = new AuthWorker("check", this,
                        UserAction.CHECK);
                worker.setCallback(requestHandler);

                // The address travels to the worker in the message's data bundle under the key
                // "mail".
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("mail", mail);// 邮箱
                msg.setData(data);

                worker.enqueue(msg);
            } else {
                Toast.makeText(this, getString(R.string.mail_format_tip),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.complete_tip),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created as a field of the activity, so it handles replies on the main thread and may touch
     * the views directly. The spinner and button are reset before any branch, so failures also
     * leave the screen usable.
     */
    @SuppressLint("HandlerLeak")
    Handler requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            loadView.clearAnimation();
            loadView.setVisibility(View.GONE);

            nextButton.setClickable(true);

            Bundle data = msg.getData();
            if (data.containsKey("result")) {
                try {
                    JSONObject json = new JSONObject(data.getString("result"));
                    // The code arrives as a string and is parsed; for example {"code":"200"} gives
                    // 200 and goes on to the success check, while "500" shows the server error
                    // tip.
                    int code = Integer.valueOf(json.getString("code")).intValue();

                    if (code == 200) {
                        // A 200 reply that ResponseChecker rejects shows nothing from this
                        // handler.
                        if (ResponseChecker.isSuccessResponse(json, LogStepOneActivity.this)) {
                            if (msg.what == 4) {// 邮箱查重
                                onCheckResult(json);
                            }
                        }
                    } else {
                        Toast.makeText(LogStepOneActivity.this,
                                getString(R.string.ser_err_tip),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LogStepOneActivity.this,
                            getString(R.string.request_err_tip),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // A reply without a result key is treated the same as unparsable JSON.
                Toast.makeText(LogStepOneActivity.this,
                        getString(R.string.request_err_tip),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * If data or isexist is missing, the JSONException is only logged and the user stays on this
     * screen with no message.
     */
    private void onCheckResult(JSONObject json) {
        if (json != null && json.has("data")) {
            try {
                String status = json.getJSONObject("data").getString("isexist");
                Intent intent = new Intent(this, LoginActivity.class);
                // The address is read again from the input field, not taken from the request.
                intent.putExtra("mail", mailInput.getText().toString());

                // Only the exact string "0" marks a new user; any other value, such as "1", opens
                // the login form.
                if (status.equals("0")) {// 未注册用户
                    intent.putExtra("isNew", true);
                } else {
                    intent.putExtra("isNew", false);
                }
                startActivity(intent);
                // Finishing here means back in LoginActivity does not land on this instance;
                // LoginActivity's own back handling starts a fresh one.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
