/*
 * Exercises the notes screens end to end under Robolectric: each test registers through
 * AccountsTest helpers, saves notes at the server with ActionRequest, then opens NoteListActivity,
 * NoteDetailActivity or SearchShowList and waits for their state to change. The activities' loads
 * finish later than the calls that start them, so every check on list contents goes through
 * waitFor. waitTicking also advances the main looper clock before each check, for work the app
 * posts with a delay. Several classes keep paging and swipe state in static fields that outlive an
 * activity, so reset puts them back before each test. Server state is read back through serverList
 * as raw JSON text.
 */
package com.pribetro.tomatobrowser;

import static com.pribetro.tomatobrowser.AccountsTest.app;
import static com.pribetro.tomatobrowser.AccountsTest.assertStarted;
import static com.pribetro.tomatobrowser.AccountsTest.next;
import static com.pribetro.tomatobrowser.AccountsTest.pref;
import static com.pribetro.tomatobrowser.AccountsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.database.NoteStore;
import com.pribetro.tomatobrowser.database.SearchHistoryStore;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ActionRequest;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.AppState;
import com.pribetro.tomatobrowser.util.ImageCacheDir;
import com.pribetro.tomatobrowser.util.ImageKind;
import com.pribetro.tomatobrowser.widget.ImageItemView;
import com.pribetro.tomatobrowser.widget.ListViewCompat;
import com.pribetro.tomatobrowser.widget.SlideView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Notes: list, sync, search, detail, against the stand-in. */
public class NotesTest extends AppTest {

    /** Statics a swipe or pull of an earlier test leaves behind; a real tap resets them. */
    @Before
    public void reset() {
        // Paging restarts at the first page, as a freshly opened list would, so a test that loaded
        // more does not shift the next test's fetch.
        NoteListActivity.currentPage = 1;
        // A swipe can leave this set; reset here so openRow's performItemClick is not swallowed.
        NoteListActivity.suppressItemClick = false;
        ListViewCompat.scrollDirection = 0;
        ListViewCompat.isLocked = false;
    }

    /** Saves a note at the stand-in as the logged-in user; returns its itemId. */
    static String serverSave(String content, String url, String type) throws Exception {
        // Uses the uid and token that AccountsTest.register stored, so a test must register before
        // calling this.
        ActionRequest r = new ActionRequest(app(), Action.SAVE);
        r.save(pref("uid"), pref("token"), content, url, type, null);
        r.submit();
        // getResponse is read straight after submit, so the request has completed by then; the
        // returned itemId is what delete checks match against.
        return r.getResponse().getJSONObject("data").getString("itemId");
    }

    static boolean shows(NoteListActivity list, String text) {
        // A linear scan that matches the text against either getAuthor or getThumbnailUrl; saved
        // text shows up under getAuthor, as the assertions on getAuthor confirm. An empty list
        // returns false.
        for (NoteItemBase n : list.notes) {
            if (text.equals(n.getAuthor()) || text.equals(n.getThumbnailUrl())) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in's list.do answer for the logged-in user. */
    static String serverList(String since) throws Exception {
        ActionRequest r = new ActionRequest(app(), Action.GET_LIST);
        // A since value of "0" asks for the whole history, including entries whose status is
        // delete.
        r.fetchSince(pref("uid"), pref("token"), since);
        r.submit();
        // Returned as text, so callers check with contains, which depends on the key order that
        // toString produces.
        return r.getResponse().toString();
    }

    static NoteListActivity openList() {
        // setup runs create, start and resume, so the list's first load has already begun and
        // callers must wait for its results.
        return Robolectric.buildActivity(NoteListActivity.class).setup().get();
    }

    static String rowTitle(NoteListActivity list, int i) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so it works
        // whether or not the list has laid out that position.
        return ((TextView) list.noteAdapter.getView(i, null, list.listView)
                .findViewById(R.id.list_item_title)).getText().toString();
    }

    @Test
    public void theListShowsLocalNotesThenMergesTheServerDelta() throws Exception {
        // Register first so the list fetches from the server rather than showing only local notes.
        AccountsTest.register();
        serverSave("first note", "", "text");
        final NoteListActivity list = openList();
        // Until the first sync completes, the search bar shows the update-now label.
        assertEquals(list.getString(R.string.update_now), text(list, R.id.note_search));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "first note");
            }
        });
        list.finish();

        serverSave("second note", "", "text");
        // The reopened list first shows the cached note, then adds the server delta, which grows
        // it from one note to two.
        final NoteListActivity again = openList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.notes.size() > 0;
            }
        });
        assertTrue(shows(again, "first note"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.notes.size() == 2;
            }
        });
        // The newest note sorts first.
        assertEquals("second note", again.notes.get(0).getAuthor());
        assertEquals("second note", rowTitle(again, 0));
        // a one-line text gets the one-line row height of this screen
        assertEquals(127, again.noteAdapter.getView(0, null, again.listView).findViewById(R.id.front)
                .getLayoutParams().height);
        // After three seconds the bar switches to a clock time plus the updated label, for example
        // "09:41 " followed by update_str.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(again, R.id.note_search).matches("\\d\\d:\\d\\d " + again.getString(R.string.update_str)));
    }

    /** Runs the main looper with the clock moving until the condition holds. */
    static void waitTicking(final Callable<Boolean> c) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 50 ms of looper time per poll lets delayed runnables and animations move forward
                // between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return c.call();
            }
        });
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share one down time, and their event times are spaced 20 ms apart to form one
        // continuous gesture.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves; for example y from 10 to 600 steps by 59, giving 69, 128
            // and so on up to 600.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            // Idling between moves lets any work the view posts during the gesture run, as it
            // would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void loggedOutTheListShowsLocalNotesAndClearsTheUnreadCount() throws Exception {
        // Seeds an unread count of 4 in both the preference and AppState, so the test can show
        // that opening the list zeroes both.
        PreferenceHelper.putInt(app(), "unread_count", 4);
        AppState.count = 4;
        // No register call, so the note is saved while logged out.
        final NoteDetailActivity add = Robolectric.buildActivity(NoteDetailActivity.class).setup().get();
        final String text = "kept here " + System.nanoTime();
        ((TextView) add.textView.getVisibleView()).setText(text);
        add.findViewById(R.id.note_save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        final NoteListActivity list = openList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, text);
            }
        });
        // The three-second wait gives any delayed toast time to appear; the next assertion
        // requires that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, PreferenceHelper.getInt(app(), "unread_count"));
        assertEquals(0, AppState.count);
    }

    @Test
    public void refreshPullDownAndLoadMore() throws Exception {
        AccountsTest.register();
        // 21 notes, one more than the 20 the first page holds, so loading more adds exactly one.
        for (int i = 0; i < 21; i++) {
            serverSave("note " + i, "", "text");
        }
        final NoteListActivity list = openList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.notes.size() == 20;
            }
        });
        // The newest note, "note 20", heads the first page.
        assertEquals("note 20", list.notes.get(0).getAuthor());
        // pull up: the footer loads the next page
        ListView listView = list.listView;
        // The adapter's last position is the footer row, and clicking it loads the next page.
        listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.notes.size() == 21;
            }
        });
        // The oldest note ends up last, at index 20.
        assertEquals("note 0", list.notes.get(20).getAuthor());
        list.listView.setFooterState(1);
        assertEquals(list.getString(R.string.xlistview_footer_hint_ready),
                text(list, R.id.xlistview_footer_hint_textview));

        serverSave("refreshed", "", "text");
        // Refresh replaces the list with the newest page, so the count stays at 20 even though the
        // server now holds 22 notes.
        list.findViewById(R.id.note_refresh).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "refreshed");
            }
        });
        assertEquals(20, list.notes.size());

        serverSave("pulled", "", "text");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A downward drag from near the top of the list, from y 10 to y 600, is a pull that starts
        // a refresh.
        drag(listView, 100, 10, 100, 600);
        // waitTicking rather than waitFor, because the pull is released and loaded on looper time.
        waitTicking(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "pulled");
            }
        });
    }

    @Test
    public void aSwipedAwayNoteIsDeletedAtTheServerAndStaysGone() throws Exception {
        AccountsTest.register();
        String id = serverSave("to delete", "", "text");
        serverSave("to keep", "", "text");
        // The controller is kept so the activity can be paused, stopped and resumed later.
        ActivityController<NoteListActivity> c = Robolectric.buildActivity(NoteListActivity.class).setup();
        final NoteListActivity list = c.get();
        waitTicking(new Callable<Boolean>() {
            public Boolean call() {
                // widget is only set once the row has been bound to a view, and the drag needs
                // that view's position.
                return list.notes.size() == 2 && list.notes.get(1).widget != null;
            }
        });
        SlideView row = list.notes.get(1).widget;
        // A horizontal drag from x 300 to x 20, 20 px below the row's top, slides that row left.
        drag(list.listView, 300, row.getTop() + 20, 20, row.getTop() + 20);
        assertEquals(2, row.getStatus());
        // Clicking holder removes the note from the list at once, without waiting, while the
        // server delete happens later.
        row.findViewById(R.id.holder).performClick();
        assertEquals(1, list.notes.size());
        assertFalse(shows(list, "to delete"));

        // a pending delete whose title is no server id does not stop the others
        NoteItemBase draft = new NoteItemBase();
        draft.setTitle("draft");
        draft.setUpdatedTime(1L);
        draft.setType(NoteType.SELF_EDIT);
        draft.setViewType(2);
        // Stored under the user's uid as a pending self-edit whose title, "draft", is no server
        // itemId.
        NoteStore.getInstance(app()).updateNote(draft, pref("uid"));
        // Clearing first means the next started service is the one that stopping the list starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Stopping the list is what starts SyncTomatoService, which the assertion below confirms.
        c.pause().stop();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncTomatoService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the captured intent is built
        // into the service and started by hand.
        Robolectric.buildService(SyncTomatoService.class, service).create().startCommand(0, 1);
        final NoteItemBase gone = new NoteItemBase();
        // Only the title is set, so the lookup is by the server itemId.
        gone.setTitle(id);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !NoteStore.getInstance(app()).existsNote(gone);
            }
        });
        // The server now lists the note under its itemId with status delete.
        assertTrue(serverList("0").contains("\"itemId\":" + id + ",\"status\":\"delete\""));

        serverSave("marker", "", "text");
        // The list resumes and refreshes; the marker note proves the refresh has run before the
        // deleted note is checked for.
        c.start().resume();
        list.findViewById(R.id.note_refresh).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "marker");
            }
        });
        assertFalse(shows(list, "to delete"));
    }

    /** Taps a row of the notes list and opens the detail screen it asks for. */
    static NoteDetailActivity openRow(NoteListActivity list, int row) throws Exception {
        // The position is one more than the row index, because the list view counts one item ahead
        // of the first note.
        list.listView.performItemClick(null, row + 1, 0);
        Intent intent = next();
        assertStarted(NoteDetailActivity.class, intent);
        return Robolectric.buildActivity(NoteDetailActivity.class, intent).setup().get();
    }

    static void edit(NoteDetailActivity d, String text) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // A tap on the text view comes before setText, and the text is then set on whichever view
        // getVisibleView returns.
        d.textView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        d.textView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ((TextView) d.textView.getVisibleView()).setText(text);
        d.findViewById(R.id.note_save).performClick();
        // The save completes asynchronously, and the screen finishes once it is done.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return d.isFinishing();
            }
        });
    }

    @Test
    public void aTextNoteIsAddedEditedAndDeletedFromItsDetail() throws Exception {
        AccountsTest.register();
        final NoteListActivity list = openList();
        // The add button starts a detail screen with no note in its intent.
        list.findViewById(R.id.note_add_edit).performClick();
        Intent intent = next();
        final NoteDetailActivity add = Robolectric.buildActivity(NoteDetailActivity.class, intent).setup().get();
        // A new note has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.note_delete).getVisibility());
        edit(add, "typed note");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "typed note");
            }
        });
        // A note typed in the detail screen is stored at the server with type text.
        assertTrue(serverList("0").contains("\"type\":\"text\""));

        NoteDetailActivity detail = openRow(list, 0);
        assertEquals("typed note", detail.textView.getText());
        edit(detail, "edited note");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "edited note");
            }
        });
        // Editing replaces the note instead of adding a second one.
        assertEquals(1, list.notes.size());

        detail = openRow(list, 0);
        detail.findViewById(R.id.note_delete).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.notes.isEmpty();
            }
        });
        // The server history now holds a delete entry for it.
        assertTrue(serverList("0").contains("\"status\":\"delete\""));
    }

    @Test
    public void aClippedPageShowsItsSnapshotOpensLinksAndCanBeReported() throws Exception {
        AccountsTest.register();
        // A page with a title and a relative link, saved as type url under the page's address.
        String id = serverSave("<html><head><title>Clip page</title></head><body>"
                + "<a href=\"/help.html\">help</a></body></html>", "http://www.browser.example/a.html", "url");
        final NoteListActivity list = openList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Clip page");
            }
        });
        final NoteDetailActivity d = openRow(list, 0);
        // A url note hides the text view and shows a loading dialog until its page has loaded.
        assertEquals(View.GONE, d.textView.getVisibility());
        assertTrue(d.loadingDialog.isShowing());
        final org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) d.webView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.getLastLoadDataWithBaseURL() != null;
            }
        });
        assertEquals("http://www.browser.example/a.html", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Clip page"));
        // Robolectric does not call onPageFinished itself, so it is called by hand, and that
        // closes the dialog.
        web.getWebViewClient().onPageFinished(d.webView, "http://www.browser.example/a.html");
        assertFalse(d.loadingDialog.isShowing());
        // Link clicks return true, so the web view does not follow them; they open MainActivity
        // with the link instead.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(d.webView, "http://www.browser.example/help.html"));
        Intent link = next();
        assertStarted(MainActivity.class, link);
        assertEquals("http://www.browser.example/help.html", link.getDataString());

        d.findViewById(R.id.note_report).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return d.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The newest report the backend recorded begins with the note's itemId, followed by " by "
        // and the user's uid.
        assertTrue(server.StubServer.backend.getReports().get(server.StubServer.backend.getReports().size() - 1)
                .startsWith(id + " by " + pref("uid")));
    }

    @Test
    public void searchListsMatchingNotesAndOpensThem() throws Exception {
        AccountsTest.register();
        // nanoTime keeps the search word unique, so notes saved by earlier tests cannot match it.
        String word = "w" + System.nanoTime();
        serverSave("apple " + word, "", "text");
        serverSave("pear", "", "text");
        final NoteListActivity list = openList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.notes.size() == 2;
            }
        });
        final SearchShowList s = Robolectric.buildActivity(SearchShowList.class).setup().get();
        android.widget.AutoCompleteTextView input = s.inputUrlText.getAutoCompleteTextView();
        input.setText(word);
        // Key code 66 is Enter, which starts the search.
        input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, 66));
        final ListView found = (ListView) s.findViewById(R.id.note_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found.getAdapter().getCount() == 1;
            }
        });
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent open = next();
        assertStarted(NoteDetailActivity.class, open);
        // The detail intent carries the matched note as the parcelable extra "note".
        assertEquals("apple " + word, ((NoteItemBase) open.getParcelableExtra("note")).getAuthor());

        // a suggestion from the search history searches again
        SearchHistoryStore.getInstance(app()).recordSearchKeyword("zz" + word);
        // Filtering on the recorded keyword makes it the only suggestion.
        s.suggestionAdapter.getFilter().filter("zz" + word);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return s.suggestionAdapter.getCount() == 1;
            }
        });
        // Choosing that suggestion searches for it again; no note contains the "zz" keyword, so
        // the result list empties.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found.getAdapter().getCount() == 0;
            }
        });

        s.findViewById(R.id.input_uri_cancel).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void aNoteWithPicturesShowsTheFirstOne() throws Exception {
        // External storage is marked mounted so the image cache directory can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountsTest.register();
        // A unique picture URL means the cache file checked below cannot come from an earlier run.
        String pic = "http://www.browser.example/static/logo/pic" + System.nanoTime() + ".png";
        // Two images are saved, but only the first is shown in the row's first image slot.
        serverSave("<title>Pictures</title><img src=\"" + pic + "\"><img src=\"/static/logo/b.png\">",
                "http://www.browser.example/p.html", "url");
        final NoteListActivity list = openList();
        waitTicking(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Pictures") && list.notes.get(0).widget != null;
            }
        });
        final ImageItemView first = (ImageItemView) ((ViewGroup) list.notes.get(0).widget
                .findViewById(R.id.content_pic_multi)).getChildAt(0);
        waitTicking(new Callable<Boolean>() {
            public Boolean call() {
                return first.getImageView().getDrawable() instanceof BitmapDrawable;
            }
        });
        // The picture has been downloaded and written to the cache before the check.
        assertTrue(new File(ImageCacheDir.getCachePath(pic, ImageKind.picture_bmiddle)).length() > 0);
        assertEquals(48, ((BitmapDrawable) first.getImageView().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void savingThePageAsksForLoginThenSavesIt() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        // The page address and its source, handed over through the get_source JavaScript
        // interface, are what the save button will store.
        m.currentUrl = "http://www.browser.example/help.html";
        ((ActivityHolder) shadowOf(m.webView).getJavascriptInterface("get_source"))
                .getSource("<html><head><title>Saved page</title></head></html>");
        // While logged out, save opens the first login step and sets the fromSave flag.
        m.findViewById(R.id.bottom_btn_save).performClick();
        assertStarted(LogStepOneActivity.class, next());
        assertTrue(PreferenceHelper.getBoolean(app(), "fromSave"));

        AccountsTest.register();
        // With fromSave set, closing the registration success screen returns to MainActivity and
        // clears the flag.
        Robolectric.buildActivity(RegisterSucessAcitivity.class).setup().get().noteBtnClose$Click(null);
        Intent back = next();
        assertStarted(MainActivity.class, back);
        assertFalse(PreferenceHelper.getBoolean(app(), "fromSave"));
        // Delivering that intent to the existing MainActivity carries out the deferred save.
        c.newIntent(back);
        final NoteListActivity list = openList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(list, "Saved page");
            }
        });
        // The footer holds the address of the saved page.
        assertEquals("http://www.browser.example/help.html", list.notes.get(0).getFooter());
    }
}
