/*
 * Tests SettingActvity's default-browser switch and its about, guide and help buttons, driving
 * activities through Robolectric controllers and checking the intents they start, their dialogs
 * and their toasts. The switch is checked when another app resolves http links ahead of this one,
 * and its image is then switch_off. A tap shows a dialog whose button starts a system screen for a
 * result. When that result returns, the defaults are read again: the switch and a failure toast
 * reflect whether anything changed. tap and image read the switch's drawable to see its state and
 * image.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import com.pribetro.tomatobrowser.widget.SwitchButton;

public class SettingsTest extends AppTest {

    private SettingActvity open(Intent intent) {
        return Robolectric.buildActivity(SettingActvity.class, intent).setup().get();
    }

    /** A user's tap: the switch toggles on the next frame and its new image fades in. */
    private void tap(SwitchButton button) {
        // An up event on its own is enough for the switch to count it as a tap.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // 200 ms covers the frame on which the switch toggles and the fade of its new image; an
        // alpha of 255 means fully shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(255, button.getButtonDrawable().getAlpha());
    }

    private int image(SwitchButton button) {
        // The resource id the current drawable was created from tells the on image apart from the
        // off image.
        return shadowOf(button.getButtonDrawable().getCurrent()).getCreatedFromResId();
    }

    @Test
    public void defaultAppIsOfferedClearing() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The settings menu item starts SettingActvity.
        UpdateTest.menu(main.get(), R.string.menu_setting);
        assertEquals(SettingActvity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://browser.example")));
        // After MainActivity receives an http view intent, the next activity it starts is settings
        // again, and that intent opens the screen.
        SettingActvity settings = open(shadowOf(main.get()).getNextStartedActivity());
        SwitchButton sw = settings.switchButton;
        // With no other http handler this app is the default, so the switch is unchecked and shows
        // switch_on.
        assertFalse(sw.isChecked());
        assertEquals(R.drawable.switch_on, image(sw));

        // The tap shows switch_off and opens the clear-default dialog.
        tap(sw);
        assertEquals(R.drawable.switch_off, image(sw));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.clear_tomato_tips),
                ((TextView) dialog.findViewById(R.id.clear_default_title)).getText().toString());
        dialog.findViewById(R.id.go_clear_default).performClick();
        // The dialog's button opens this package's app-details screen for a result.
        ShadowActivity.IntentForResult details = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(274, details.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:" + settings.getPackageName(), details.intent.getDataString());

        // back from app details with nothing changed
        shadowOf(settings).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        // Nothing changed, so a failure toast appears, the switch returns to unchecked, and the
        // same dialog remains, now closed.
        assertEquals(settings.getString(R.string.set_clear_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(sw.isChecked());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherDefaultIsOfferedSetting() {
        // another browser handles http links and resolves first: it is the default
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName other = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        shadowOf(pm).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(pm).addIntentFilterForActivity(other, filter);
        SettingActvity settings = open(null);
        SwitchButton sw = settings.switchButton;
        assertTrue(sw.isChecked());
        assertEquals(R.drawable.switch_off, image(sw));

        // Two rounds: in the first the other app stays default; in the second this app becomes the
        // preferred handler before the result arrives.
        for (int attempt = 0; attempt < 2; attempt++) {
            tap(sw);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.go_set_default).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(276, chooser.requestCode);
            assertEquals(Intent.ACTION_VIEW, chooser.intent.getAction());
            assertTrue(chooser.intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals("http://browser.example", chooser.intent.getDataString());
            // Toasts are cleared so that, in the second round, a null latest toast shows that none
            // was raised.
            ShadowToast.reset();
            if (attempt == 1) {
                // the user picks this app as the default
                pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_SCHEME, new ComponentName[] {other},
                        new ComponentName(settings, MainActivity.class));
            }
            shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            // The switch stays checked only while the other app is still the default.
            assertEquals(attempt == 0, sw.isChecked());
            assertEquals(attempt == 0 ? settings.getString(R.string.set_default_failed) : null,
                    ShadowToast.getTextOfLatestToast());
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
        // Once this app is the default, the switch shows switch_on.
        assertEquals(R.drawable.switch_on, image(sw));
    }

    @Test
    public void aboutGuideAndHelp() {
        SettingActvity settings = open(null);
        settings.aboutButton.performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());

        settings.guideButton.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals("setting", intent.getStringExtra("source"));
        GuiderActivity guide = Robolectric.buildActivity(GuiderActivity.class, intent).setup().get();
        // At most six taps of next, stopping as soon as the guide finishes.
        for (int page = 0; page < 6 && !guide.isFinishing(); page++) {
            guide.findViewById(R.id.nextbtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(guide.isFinishing());
        // Opened from settings, the guide finishes without starting another activity.
        assertNull(shadowOf(guide).getNextStartedActivity());

        settings.helpButton.performClick();
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Help opens MainActivity on the help page URL.
        assertEquals("http://www.browser.example/help.html", intent.getDataString());
    }
}
