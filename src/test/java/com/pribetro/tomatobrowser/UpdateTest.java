/*
 * Tests the update check in MainActivity. When the stubserver.latestVersion property names a newer
 * version, a notice dialog appears; accepting it downloads the apk with progress reports and
 * starts an install intent. An up-to-date answer shows a toast only when the check was asked for
 * from the menu. The helpers tap a menu entry found by its text and wait for a new notice dialog.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.pribetro.tomatobrowser.update.UpdateCallback;

public class UpdateTest extends AppTest {

    /** Opens the main menu and taps its entry with the given text. */
    static void menu(MainActivity main, int text) {
        // The menu button opens a dialog; the entry is found by its visible text in that dialog's
        // views, and the first match is clicked.
        main.findViewById(R.id.btn_menu).performClick();
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, main.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Waits for a notice other than the given one to show. */
    private Dialog notice(final Dialog old) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The check against the old dialog keeps an earlier notice from counting again,
                // and the positive button tells a notice apart from other dialogs.
                return dialog != old && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.positive) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // Set only for this test and cleared in finally, so other tests see no newer version.
        System.setProperty("stubserver.latestVersion", "9.9");
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog dialog = notice(null);
            // the answer names the apk to install, so it comes over https
            assertTrue(main.updateChecker.buildCheckUrl().startsWith("https://www.vendor.example/"));
            assertEquals("9.9", ((TextView) dialog.findViewById(R.id.version_content)).getText().toString());
            assertEquals("Faster page loading and note sync fixes.",
                    ((TextView) dialog.findViewById(R.id.content)).getText().toString());

            // The wrapper forwards each call to the activity's own callback and keeps the last
            // progress percent so it can be checked after the download.
            final UpdateCallback app = main.updateCallback;
            final int[] progress = new int[1];
            main.updateCallback = new UpdateCallback() {
                public boolean isCancelled() {
                    return app.isCancelled();
                }

                public void onResult(boolean isSuccess, String message) {
                    app.onResult(isSuccess, message);
                }

                public void onProgress(int percent) {
                    progress[0] = percent;
                    app.onProgress(percent);
                }

                public void onDone() {
                    app.onDone();
                }
            };
            dialog.findViewById(R.id.positive).performClick();
            // The positive button closes the notice before the download starts.
            assertFalse(dialog.isShowing());
            final Intent[] install = new Intent[1];
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    install[0] = shadowOf(main).getNextStartedActivity();
                    return install[0] != null;
                }
            });
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            File apk = new File(install[0].getData().getPath());
            assertEquals(main.upgradeDir, apk.getParent());
            // The downloaded file is 300 KiB, 307200 bytes, in the activity's upgrade folder, and
            // the last progress report was 100.
            assertEquals(300 * 1024, apk.length());
            assertEquals(100, progress[0]);

            // asked again from the menu, the notice is closed with its negative button
            menu(main, R.string.menu_check_update);
            dialog = notice(dialog);
            dialog.findViewById(R.id.negtive).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            System.clearProperty("stubserver.latestVersion");
        }
    }

    @Test
    public void upToDateIsToldOnlyWhenAsked() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start check's answer says nothing
        main.onUpdateChecked(false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // The same up-to-date answer, when asked for from the menu, shows the newest-version
        // toast.
        menu(main, R.string.menu_check_update);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.current_newest_version).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
