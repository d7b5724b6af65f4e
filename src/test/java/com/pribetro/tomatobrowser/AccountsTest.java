/*
 * Drives the account screens through their real activities while server.StubServer answers the
 * app's network calls. Step one (LogStepOneActivity) checks the mail and hands it to LoginActivity
 * with an "isNew" flag; the password screen then registers or logs in, stores the user in
 * preferences and opens a success screen. Replies arrive on worker threads, so each check that
 * depends on one polls through next() or AppTest.waitFor. Every user is registered under a fresh
 * address, so tests never depend on users made by earlier tests. The last tests swap the server's
 * handler and call ResponseChecker directly.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pribetro.tomatobrowser.database.SinceConfigDao;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.net.ResponseChecker;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;

/** Accounts: check mail, register, log in, log out, against the stand-in. */
public class AccountsTest extends AppTest {

    /**
     * Appended to each address so that two calls landing on the same nanoTime reading still give
     * different mails.
     */
    static int mails;

    /**
     * A new address per call keeps the server from treating a new user as already registered,
     * whatever earlier tests stored.
     */
    static String newMail() {
        return "u" + System.nanoTime() + (mails++) + "@mail.example";
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logout is checked by these keys reading back as "", so the helper is compared against ""
     * rather than null.
     */
    static String pref(String key) {
        return PreferenceHelper.getString(app(), key);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the next activity the app starts. */
    static Intent next() throws Exception {
        // A one-element array lets the anonymous Callable hand the intent back, since it may only
        // capture final locals.
        final Intent[] out = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept here at
                // once; polling gives the worker thread's reply time to start the activity.
                return (out[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return out[0];
    }

    static void assertStarted(Class cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** The password screen for the mail, as step one opens it. */
    static LoginActivity passwordScreen(String mail, boolean isNew) {
        // The same "mail" and "isNew" extras that step one puts on its intent, as the first test
        // checks; true shows the register button, false the login one.
        Intent i = new Intent(app(), LoginActivity.class).putExtra("mail", mail).putExtra("isNew", isNew);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /** Registers a fresh user through the password screen; the user is then logged in. */
    static String register() throws Exception {
        String mail = newMail();
        LoginActivity a = passwordScreen(mail, true);
        ((EditText) a.findViewById(R.id.password)).setText("pass word");
        // The password typed here, "pass word", is the one loggingInChecksThePassword uses later
        // for a correct login.
        a.findViewById(R.id.doAction).performClick();
        // Consuming this start here means the test's own next() calls only see activities started
        // after registration.
        assertStarted(RegisterSucessAcitivity.class, next());
        return mail;
    }

    @Test
    public void stepOneChecksTheMailThenAsksForAPassword() throws Exception {
        LogStepOneActivity a = Robolectric.buildActivity(LogStepOneActivity.class).setup().get();
        EditText mail = (EditText) a.findViewById(R.id.mail);
        // With the field empty, the click only shows complete_tip and sends no request.
        a.findViewById(R.id.log_next_step).performClick();
        assertEquals(a.getString(R.string.complete_tip), ShadowToast.getTextOfLatestToast());
        mail.setText("no-mail.example");
        // The keyboard's Done action runs the same checks as the button, so a mail without "@"
        // gets mail_format_tip.
        mail.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(a.getString(R.string.mail_format_tip), ShadowToast.getTextOfLatestToast());

        String fresh = newMail();
        mail.setText(fresh);
        // A mail the server has never seen makes step one open the password screen with isNew
        // true, and step one finishes itself.
        a.findViewById(R.id.log_next_step).performClick();
        Intent intent = next();
        assertStarted(LoginActivity.class, intent);
        assertTrue(intent.getBooleanExtra("isNew", false));
        assertEquals(fresh, intent.getStringExtra("mail"));
        assertTrue(a.isFinishing());
        LoginActivity register = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.note_regist), text(register, R.id.doAction));

        // After register() the mail is known, so the second pass through step one must set isNew
        // false and label the button with login_hint.
        String known = register();
        a = Robolectric.buildActivity(LogStepOneActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.mail)).setText(known);
        ((EditText) a.findViewById(R.id.mail)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        intent = next();
        assertFalse(intent.getBooleanExtra("isNew", true));
        assertEquals(a.getString(R.string.login_hint),
                text(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), R.id.doAction));
    }

    @Test
    public void registeringStoresTheUserAndShowsItsNumber() throws Exception {
        register();
        // Registering also logs the user in: isLogin, uid and token are all stored.
        assertTrue(PreferenceHelper.getBoolean(app(), "isLogin"));
        assertTrue(pref("uid").length() > 0);
        assertTrue(pref("token").length() > 0);
        String number = pref("registerCountId");
        // registerCountId is the user's number as a string of digits, later shown on the success
        // screen and compared on login.
        assertTrue(number.matches("\\d+"));
        RegisterSucessAcitivity done = Robolectric.buildActivity(RegisterSucessAcitivity.class).setup().get();
        // The success text is tip5, a space, the number and tip6 joined with no further separator.
        assertEquals(done.getString(R.string.tip5) + " " + number + done.getString(R.string.tip6), text(done, R.id.tip5));
        done.noteBtnClose$Click(null);
        assertStarted(NoteListActivity.class, next());
    }

    @Test
    public void loggingInChecksThePassword() throws Exception {
        String mail = register();
        LoginActivity a = passwordScreen(mail, false);
        EditText password = (EditText) a.findViewById(R.id.password);
        password.setText("wrong");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wrong-password reply comes back on a worker thread, so the test waits for the toast
        // before checking that the screen stayed open.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.getString(R.string.user_info_error_tip).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(a.isFinishing());

        password.setText("pass word");
        a.findViewById(R.id.doAction).performClick();
        assertStarted(LoginSucessActivity.class, next());
        LoginSucessActivity done = Robolectric.buildActivity(LoginSucessActivity.class).setup().get();
        // tip3 is a format string filled with loginCountId, which must equal the number given at
        // registration for the same user.
        assertEquals(String.format(done.getString(R.string.tip3), pref("loginCountId")), text(done, R.id.tip3));
        assertEquals(pref("registerCountId"), pref("loginCountId"));

        // Back on the password screen returns to step one
        LoginActivity again = passwordScreen(mail, false);
        // Pressing back on the password screen starts step one again and finishes this screen.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertStarted(LogStepOneActivity.class, next());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loggingOutFromTheLeftMenuForgetsTheUser() throws Exception {
        register();
        String uid = pref("uid");
        // A since value of "1234" is stored for the user so that logging out can be seen resetting
        // it to "0".
        CounterItem since = new CounterItem();
        since.setValue("1234");
        SinceConfigDao.getInstance(app()).saveSinceConfig(since, uid);
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        list.findViewById(R.id.note_user_name).performClick();
        // The logout entry lives in the left menu's content view, which opens after tapping the
        // user name.
        list.leftMenu.getContentView().findViewById(R.id.menu_logout_update).performClick();
        assertEquals("0", ((CounterItem) SinceConfigDao.getInstance(app()).loadSinceConfigs(uid).get(0)).getValue());
        assertEquals("", pref("uid"));
        assertEquals("", pref("token"));
        assertFalse(PreferenceHelper.getBoolean(app(), "isLogin"));
        assertEquals(list.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aRequestWithoutReplyShowsTheRequestError() throws Exception {
        // The server's handler is static and shared by every test, so the real one is kept here
        // and put back in finally.
        server.Backend backend = server.StubServer.backend;
        // the stand-in answers every request with an empty body
        server.StubServer.backend = new server.Backend(Paths.get(System.getProperty("stubserver.dir"), "data.txt")) {
            public synchronized String handle(String path, Map<String, String> p) {
                return "";
            }
        };
        try {
            LogStepOneActivity a = Robolectric.buildActivity(LogStepOneActivity.class).setup().get();
            ((EditText) a.findViewById(R.id.mail)).setText(newMail());
            a.findViewById(R.id.log_next_step).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return a.getString(R.string.request_err_tip).equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertFalse(a.isFinishing());
            // After the failed request the button must be clickable again and the screen open, so
            // the user can retry.
            assertTrue(a.findViewById(R.id.log_next_step).isClickable());
        } finally {
            server.StubServer.backend = backend;
        }
    }

    @Test
    public void replyMessagesMapToTheirTips() throws Exception {
        Context c = app();
        // org.json accepts the unquoted keys and values here; msg S200 counts as success and shows
        // no toast.
        assertTrue(ResponseChecker.isSuccessResponse(new JSONObject("{code:200,msg:S200}"), c));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Each failing msg code, with code still 200, must show its own tip as the latest toast.
        String[][] cases = { { "F500", c.getString(R.string.request_err_tip) },
                { "F104", c.getString(R.string.user_info_error_tip) },
                { "F404", c.getString(R.string.permission_not_allowed_tip) } };
        for (String[] x : cases) {
            assertFalse(ResponseChecker.isSuccessResponse(new JSONObject("{code:200,msg:" + x[0] + "}"), c));
            assertEquals(x[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
