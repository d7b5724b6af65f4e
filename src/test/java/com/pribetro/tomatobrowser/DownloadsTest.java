/*
 * Exercises downloading end to end, with server.StubServer serving generated bytes and
 * DownloadService fetching into the public Downloads folder. Rows are queued from the page's
 * download dialog, from DownloadActivity's manager or from a DownloadController, and the test then
 * polls the content provider's status column until a row reaches 13, the value finished rows reach
 * here. The helpers find a row's view by its file name, open its long-press menu and read single
 * columns by title. Expected content is rebuilt by body(), which must give the same bytes as the
 * server for the same file name.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.download.DownloadController;
import com.pribetro.tomatobrowser.download.DownloadService;
import com.pribetro.tomatobrowser.download.DownloadsContract;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

public class DownloadsTest extends AppTest {

    /**
     * The file name in the path picks the content; the size query sets the length and delay slows
     * the transfer, as the tests use them.
     */
    static final String FILE = "http://www.browser.example/static/file/";

    @Test
    public void pageDownloadIsQueuedFromItsDialogAndFetched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.putBoolean(app, "firstLoad", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadListener listener = shadowOf(main.webView).getDownloadListener();
        String url = FILE + "report.txt?size=50000";
        listener.onDownloadStart(url, "UA", "attachment; filename=\"report.txt\"", "text/plain", 50000);
        // While external storage is not mounted, the download is refused with a toast and no
        // dialog.
        assertEquals(main.getString(R.string.download_sdcard_not_exit), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service must exist before queuing so that the row is picked up and fetched.
        Robolectric.buildService(DownloadService.class).create();
        listener.onDownloadStart(url, "UA", "attachment; filename=\"report.txt\"", "text/plain", 50000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 50000 bytes divided by 1024 is 48.828..., shown rounded as 48.83KB.
        assertEquals("File name: report.txt\n\nFile size: 48.83KB\n", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(status("report.txt", 13));
        assertArrayEquals(body("report.txt", 50000), Files.readAllBytes(file("report.txt").toPath()));
    }

    @Test
    public void rowButtonPausesAndResumesFromTheBytesKept() throws Exception {
        DownloadActivity a = downloadScreen();
        // The delay keeps the transfer running long enough for the pause button to catch it part
        // way.
        a.downloadManager.enqueue(FILE + "movie.mp4?size=100000&delay=500", "movie.mp4", "video/mp4", null, 100000);
        final ListView running = list(a, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return value("movie.mp4", "bytes_so_far") > 0 && row(running, "movie.mp4") != null;
            }
        });
        row(running, "movie.mp4").findViewById(R.id.downlaod_state_btn).performClick();
        // Pausing sets status 12 at once, before the fetch thread has stopped.
        assertEquals(12, value("movie.mp4", "status"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View button = row(running, "movie.mp4").findViewById(R.id.downlaod_state_btn);
                return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.download_start_btn;
            }
        });
        TextView size = (TextView) row(running, "movie.mp4").findViewById(R.id.download_filesize_tv);
        // 100000 / 1024 = 97.656... gives 97.66KB, and the speed shows 0kb/s while paused.
        assertTrue(size.getText().toString().endsWith("/97.66KB, 0kb/s"));
        // A paused row's menu offers Delete only.
        assertEquals("[Delete]", menu(running, "movie.mp4"));
        ShadowDialog.getLatestDialog().dismiss();
        final long stopped = System.currentTimeMillis() + 1500; // the fetch stops at its next 16 KB
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > stopped;
            }
        });
        // Once stopped, the row's byte count is below the full size and matches the file on disk,
        // which is what a resume continues from.
        assertTrue(value("movie.mp4", "bytes_so_far") < 100000);
        assertEquals(value("movie.mp4", "bytes_so_far"), file("movie.mp4").length());
        // a resumed download keeps the bytes it has: mark the first one
        byte[] expected = body("movie.mp4", 100000);
        // Flipping one bit of the first byte means a resume that refetched from zero would
        // overwrite it and fail the later comparison.
        expected[0] ^= 1;
        RandomAccessFile part = new RandomAccessFile(file("movie.mp4"), "rw");
        part.write(expected[0]);
        part.close();
        row(running, "movie.mp4").findViewById(R.id.downlaod_state_btn).performClick();
        waitFor(status("movie.mp4", 13));
        assertArrayEquals(expected, Files.readAllBytes(file("movie.mp4").toPath()));
        final ListView history = list(a, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A finished row leaves the running list and appears in history.
                return row(history, "movie.mp4") != null && running.getCount() == 0;
            }
        });

        // The history button moves the pager to page 1, and paging back to 0 reselects the today
        // button, so tabs and pager stay in sync.
        a.findViewById(R.id.download_history_btn).performClick();
        ViewPager pager = (ViewPager) a.findViewById(R.id.download_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(a.historyButton.isSelected());
        assertFalse(a.todayButton.isSelected());
        pager.setCurrentItem(0);
        assertTrue(a.todayButton.isSelected());
        assertFalse(a.historyButton.isSelected());
    }

    @Test
    public void finishedRowOpensAndLongPressRetriesOrDeletes() throws Exception {
        DownloadActivity a = downloadScreen();
        a.downloadManager.enqueue(FILE + "notes.txt?size=20000", "notes.txt", "text/plain", null, 20000);
        // The server has no file at this path, so this row ends in status 14.
        a.downloadManager.enqueue("http://www.browser.example/static/none/x.bin", "x.bin", null, null, 0);
        final ListView history = list(a, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(history, "notes.txt") != null && row(history, "x.bin") != null;
            }
        });
        assertEquals(13, value("notes.txt", "status"));
        assertEquals(14, value("x.bin", "status"));

        View row = row(history, "notes.txt");
        int position = history.getPositionForView(row);
        // Tapping a finished row starts ACTION_VIEW with the file's Uri and its MIME type.
        history.performItemClick(row, position, history.getItemIdAtPosition(position));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file("notes.txt")), open.getData());
        assertEquals("text/plain", open.getType());
        // with no app to open it, the tap does nothing
        shadowOf(a.getApplication()).checkActivities(true);
        // With activity checking on nothing resolves the intent, and no started activity means the
        // tap neither crashed nor started one.
        history.performItemClick(row, position, history.getItemIdAtPosition(position));
        assertNull(shadowOf(a).getNextStartedActivity());

        assertEquals("[Download again, Delete]", menu(history, "x.bin"));
        // Item 1 is Delete; the row leaves the list and its database row is gone, so value() gives
        // -1.
        choose(1);
        waitFor(gone(history, "x.bin"));
        assertEquals(-1, value("x.bin", "status"));

        // retry fetches again from the first byte
        RandomAccessFile f = new RandomAccessFile(file("notes.txt"), "rw");
        // The first byte is corrupted so that getting back the exact body proves the retry fetched
        // from byte zero instead of resuming.
        f.write(body("notes.txt", 20000)[0] ^ 1);
        f.close();
        assertEquals("[Download again, Delete]", menu(history, "notes.txt"));
        choose(0);
        waitFor(status("notes.txt", 13));
        assertArrayEquals(body("notes.txt", 20000), Files.readAllBytes(file("notes.txt").toPath()));

        // Called only to open the long-press menu that choose() clicks.
        menu(history, "notes.txt");
        choose(1);
        waitFor(gone(history, "notes.txt"));
        // Delete also removes the file from storage, not just the row.
        assertFalse(file("notes.txt").exists());
    }

    @Test
    public void menuCountsRunningAndPausedDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One row is inserted for each status from 11 to 14 straight through the provider; only
        // two of the four are counted.
        for (int status = 11; status <= 14; status++) {
            ContentValues row = new ContentValues();
            row.put("title", "f" + status);
            row.put("status", status);
            row.put("visible", 1);
            app.getContentResolver().insert(DownloadsContract.CONTENT_URI, row);
        }
        PreferenceHelper.putBoolean(app, "firstLoad", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The badge is read as the second child of the menu button's parent.
        TextView badge = (TextView) ((ViewGroup) main.menuButton.getParent()).getChildAt(1);
        assertEquals("2", badge.getText().toString());
        main.showMenu(0, main.menuButton);
        Button item = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.menu_download_manager);
        // The menu's download entry shows the same count of 2 in brackets and opens
        // DownloadActivity.
        assertEquals("Downloads (2)", item.getText().toString());
        item.performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceStartedWithTheAppFetchesQueuedRowsUnderFreeNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // The app starts DownloadService itself; the last matching intent is kept and used to run
        // the service below.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if (service.getComponent().getClassName().equals(DownloadService.class.getName())) {
                started = service;
            }
        }
        assertNotNull(started);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadController controller = new DownloadController(app.getContentResolver(), app.getPackageName());
        // An empty a.zip already exists, so the first queued row is named 1-a.zip and the next
        // 2-a.zip.
        file("a.zip").getParentFile().mkdirs();
        file("a.zip").createNewFile();
        controller.enqueue(FILE + "a.zip?size=30000", "a.zip", "application/zip", null, 30000);
        controller.enqueue(FILE + "a.zip?size=30000", "a.zip", "application/zip", null, 30000);
        assertEquals(11, value("1-a.zip", "status"));
        assertEquals(11, value("2-a.zip", "status"));
        // Both rows are queued with status 11 and count as active before the service runs.
        assertEquals(2, controller.getActiveCount());

        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        waitFor(status("2-a.zip", 13));
        waitFor(status("1-a.zip", 13));
        // The bytes depend on the URL's file name, not on the local title, so 2-a.zip holds
        // body("a.zip").
        assertArrayEquals(body("a.zip", 30000), Files.readAllBytes(file("2-a.zip").toPath()));
        // The file that existed before is left untouched at zero length.
        assertEquals(0, file("a.zip").length());
        assertEquals(0, controller.getActiveCount());
    }

    /** DownloadActivity with an SD card and the service running. */
    static DownloadActivity downloadScreen() {
        // Mounted storage and a created service are both needed before the screen's enqueue calls
        // can fetch anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(DownloadService.class).create();
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    static ListView list(DownloadActivity a, int page) {
        // Fragment 0 holds the running list and fragment 1 the history, as the tests use them.
        return (ListView) a.getSupportFragmentManager().getFragments().get(page).getView()
                .findViewById(R.id.download_listview);
    }

    /**
     * Only laid-out children are scanned, so a row not currently on screen also gives null.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.download_filename_tv)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static Callable<Boolean> gone(final ListView list, final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return row(list, name) == null;
            }
        };
    }

    /** Long-presses the row and returns the titles of its context menu. */
    static String menu(ListView list, String name) {
        // The long press opens an AlertDialog whose list adapter holds the menu titles, read as
        // text here.
        row(list, name).performLongClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are joined as "[a, b]", e.g. "[Download again, Delete]" for a finished or
            // failed row.
            titles.append(i == 0 ? "[" : ", ").append(items.getItem(i));
        }
        return titles.append("]").toString();
    }

    static void choose(int item) {
        // Clicks the given position of the latest dialog's list, the one menu() just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static File file(String name) {
        // Downloads land in the public Downloads folder under the row's title.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** The stand-in's bytes for a file name. */
    static byte[] body(String name, int size) {
        byte[] body = new byte[size];
        // Seeding Random with the name's hash makes the bytes depend only on the name, so any test
        // can rebuild them.
        new Random(name.hashCode()).nextBytes(body);
        return body;
    }

    /** A column of the row with that title, -1 without such a row. */
    static long value(String title, String column) {
        // Rows are looked up by title, so titles must be unique within a test.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DownloadsContract.CONTENT_URI,
                new String[]{column}, "title = ?", new String[]{title}, null);
        // An empty cursor gives -1, which lets callers tell a deleted row from any stored value.
        long value = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return value;
    }

    /**
     * Polled through waitFor, since status changes come from the service's fetch threads.
     */
    static Callable<Boolean> status(final String title, final int status) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return value(title, "status") == status;
            }
        };
    }
}
