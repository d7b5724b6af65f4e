/*
 * Takes the password for the address chosen on the email screen and either logs in or registers,
 * depending on the isNew extra. Both paths check the input, show the spinner and enqueue an
 * AuthWorker request, and both replies arrive at the one shared handler. The handler branches on
 * msg.what, 2 or 3. It stores the returned uid, token and order id through PreferenceHelper and
 * opens the matching success screen. The back key goes back to the email step by starting it
 * again, rather than simply closing this screen.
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
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.AuthWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    EditText passwordInput;
    TextView tipText;
    /**
     * mail and isNew come from the intent built by LogStepOneActivity; isNew defaults to false, so
     * an intent without it shows the login form.
     */
    String mail;
    boolean isNew;
    Button actionButton;
    ImageView loadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window features must be requested before setContentView adds the layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_register);
        initViews();
    }

    private void initViews() {
        tipText = (TextView) findViewById(R.id.tip);
        isNew = getIntent().getBooleanExtra("isNew", false);
        mail = getIntent().getStringExtra("mail");
        actionButton = (Button) findViewById(R.id.doAction);
        // The same isNew flag sets these labels and, in doAction, picks the request, so the button
        // text always matches the action sent.
        if (isNew) {
            tipText.setText(R.string.new_user);
            actionButton.setText(R.string.note_regist);
        } else {
            tipText.setText(R.string.old_user);
            actionButton.setText(R.string.login_hint);
        }
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.requestFocus();
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {// 完成
                    doAction(null);
                }
                return false;
            }
        });
        ImageView title = (ImageView) findViewById(R.id.note_user_profile);
        title.setImageResource(R.drawable.title_note_logo);
        loadView = (ImageView) findViewById(R.id.load_view);
    }

    /**
     * The close button just ends the activity, unlike the back key, which reopens the email step.
     */
    public void noteBtnClose$Click(View v) {
        finish();
    }

    /**
     * The View argument is unused, so the Done key listener can call this with null.
     */
    public void doAction(View v) {
        if (isNew) {
            register();
        } else {
            login();
        }
    }

    /**
     * A blank or whitespace-only password is ignored here with no message; loginRequest's toast
     * can then only appear when the mail is blank. The password is sent untrimmed.
     */
    public void login() {
        // 登录
        if (passwordInput.getText() != null
                && passwordInput.getText().toString().trim().length() > 0) {
            loginRequest(mail, passwordInput.getText().toString());
        }
    }

    public void register() {
        // 注册
        if (passwordInput.getText() != null
                && passwordInput.getText().toString().trim().length() > 0) {
            registerRequest(mail, passwordInput.getText().toString());
        }
    }

    /**
     * Both changes are undone at the top of the handler when any reply arrives.
     */
    private void showLoading() {
        actionButton.setClickable(false);
        loadView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils
                .loadAnimation(this, R.anim.refresh_anim);
        loadView.startAnimation(anim);
    }

    private void loginRequest(String mail, String pwd) {
        if (mail != null && mail.trim().length() > 0 && pwd != null
                && pwd.trim().length() > 0) {
            showLoading();
            // Login and register use the same handler; the what value on the reply tells them
            // apart.
            AuthWorker worker = new AuthWorker("login", this, UserAction.LOGIN);
            worker.setCallback(handler);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("mail", mail);// 邮箱
            data.putString("password", pwd);// 密码
            msg.setData(data);
            worker.enqueue(msg);
        } else {
            Toast.makeText(this, getString(R.string.complete_tip),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void registerRequest(String mail, String pwd) {
        if (mail != null && mail.trim().length() > 0 && pwd != null
                && pwd.trim().length() > 0) {
            showLoading();
            AuthWorker worker = new AuthWorker("register", this,
                    UserAction.REGISTER);
            worker.setCallback(handler);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("mail", mail);// 邮箱
            data.putString("password", pwd);// 密码
            msg.setData(data);
            worker.enqueue(msg);
        } else {
            Toast.makeText(this, getString(R.string.complete_tip),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            loadView.clearAnimation();
            loadView.setVisibility(View.GONE);
            actionButton.setClickable(true);

            Bundle data = msg.getData();
            if (data.containsKey("result")) {
                try {
                    JSONObject json = new JSONObject(data.getString("result"));
                    // For example "401" parses to 401, which is not 200, so a login reply (what 2)
                    // shows the server error tip.
                    int code = Integer.valueOf(json.getString("code")).intValue();

                    if (code == 200) {
                        if (ResponseChecker.isSuccessResponse(json, LoginActivity.this)) {
                            if (msg.what == 2) {// 登录
                                onLoginSuccess(json);
                            } else if (msg.what == 3) {// 注册
                                onRegisterSuccess(json);
                            }
                        }
                    } else if (msg.what == 2) {
                        Toast.makeText(LoginActivity.this,
                                getString(R.string.ser_err_tip),
                                Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 3) {
                        Toast.makeText(LoginActivity.this,
                                getString(R.string.ser_err_tip),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this,
                            getString(R.string.request_err_tip),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LoginActivity.this,
                        getString(R.string.request_err_tip),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * isLogin is written before the reply is read, so it is set even when the catch is taken. The
     * fields are written in order, so a missing token leaves uid stored but token and loginCountId
     * unwritten.
     */
    void onLoginSuccess(JSONObject json) {
        PreferenceHelper.put(this, "isLogin", Boolean.valueOf(true));
        try {
            PreferenceHelper.put(this, "uid", json
                    .getJSONObject("data").getString("u"));
            PreferenceHelper.put(this, "token", json
                    .getJSONObject("data").getString("token"));
            // LoginSucessActivity reads loginCountId to fill in its message.
            PreferenceHelper.put(this, "loginCountId", json
                    .getJSONObject("data").getString("orderId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, LoginSucessActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same as onLoginSuccess except that the order id goes under registerCountId, which
     * RegisterSucessAcitivity reads.
     */
    void onRegisterSuccess(JSONObject json) {
        PreferenceHelper.put(this, "isLogin", Boolean.valueOf(true));
        try {
            PreferenceHelper.put(this, "uid", json
                    .getJSONObject("data").getString("u"));
            PreferenceHelper.put(this, "token", json
                    .getJSONObject("data").getString("token"));
            PreferenceHelper.put(this, "registerCountId",
                    json.getJSONObject("data").getString(
                            "orderId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, RegisterSucessAcitivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the email step again and finishes this screen; the key event is still passed
        // on to the default handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 退回到第一步
            Intent intent = new Intent(this, LogStepOneActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
