/*
 * Robolectric tests that drive MainActivity through its address input, back and forward, pull
 * gestures, tabs, full screen, the menu, sharing, outside intents and rotation. The helpers stand
 * in for the device: page() plays a finished page load, drag() and tap() feed touch events and
 * then run the main looper, and loaded() reads the last URL handed to the WebView. The class's
 * ScriptWebView shadow keeps javascript: URLs out of that record. Where work finishes off the main
 * thread, tests hand a condition to the inherited waitFor instead of asserting at once.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pribetro.tomatobrowser.database.SearchHistoryStore;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.net.UserAction;
import com.pribetro.tomatobrowser.net.UserApi;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.view.BadgeView;
import com.pribetro.tomatobrowser.widget.ItemType;
import com.pribetro.tomatobrowser.widget.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Every test here runs with ScriptWebView as the WebView shadow, so loaded(a) reports the last
 * real page even after the activity injects scripts.
 */
@Config(shadows = MainScreenTest.ScriptWebView.class)
public class MainScreenTest extends AppTest {

    /**
     * setup() takes the activity through create, start, resume and visible. Each call builds a new
     * instance, which is how savePageAsNoteThenCountsUnread sees what a fresh start does.
     */
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the WebView does when a page has loaded. */
    static void page(MainActivity a, String url) {
        // The history entry is pushed before the client hears of it, so getUrl, canGoBack and
        // canGoForward already match the finished page when onPageFinished reads them.
        shadowOf(a.webView).pushEntryToHistory(url);
        a.viewClient.onPageFinished(a.webView, url);
    }

    static String loaded(MainActivity a) {
        // Only non-script URLs reach this record, because ScriptWebView drops javascript: ones
        // before calling super.
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    static void enter(AutoCompleteTextView text, String s) {
        text.setText(s);
        // Only an ACTION_DOWN is sent; the address input is expected to act on the key press
        // alone.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** A finger through the points (x, y pairs), as the parent hands it to the pull view. */
    static void drag(PullToRefreshBase v, float... xy) throws Exception {
        // Pair i/2 is stamped t + i*10 ms, so the points are 20 ms apart. With four pairs: DOWN at
        // t, MOVE at t+20, MOVE at t+40, UP at t+60. Repeating the last point makes the final move
        // zero-length, so the release is a pause rather than a flick.
        long t = SystemClock.uptimeMillis();
        boolean taken = false;
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0);
            // Like a parent ViewGroup, events go to onInterceptTouchEvent until it returns true
            // once; all later events go straight to onTouchEvent.
            if (taken) {
                v.onTouchEvent(e);
            } else {
                taken = v.onInterceptTouchEvent(e);
            }
        }
        // Twenty-five rounds of 20 ms give 500 ms on both the looper clock and the wall clock.
        // This lets posted scroll animations settle and lets other threads finish before the test
        // asserts.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A finger tap on the screen where the view is drawn. */
    static void tap(Activity a, View v) {
        // Idling first runs any pending layout, so getLocationInWindow returns where the view is
        // really drawn.
        shadowOf(Looper.getMainLooper()).idle();
        int[] p = new int[2];
        v.getLocationInWindow(p);
        long t = SystemClock.uptimeMillis();
        // The tap lands 10 px inside the view's top-left corner, with DOWN and UP 50 ms apart,
        // short enough to count as a click rather than a long press.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + 10, p[1] + 10, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0] + 10, p[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A WebView runs a javascript: URL inside its page; unlike a link it changes no URL or title. */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // A javascript: URL is swallowed completely, so neither the last loaded URL nor the
            // history changes.
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url);
            }
        }
    }

    @Test
    public void addressInputSuggestsOpensAndSearches() throws Exception {
        final MainActivity a = main();
        // The test waits until start-up has set the URL-list flag and stored a non-empty general
        // search URL, because suggestions and searches depend on both.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceHelper.getBoolean(a, "isNeedUpdateUrls") && PreferenceHelper.getString(a, "GeneralSearchUrl").length() > 0;
            }
        });
        // One visit and one search keyword both match "goo". Together with the suggested site,
        // they make the three rows awaited below.
        HistoryProvider.addVisit(a.getContentResolver(), "http://goodreads.example/", "Good reads");
        SearchHistoryStore.getInstance(a).recordSearchKeyword("good pie");
        a.urlEditText.performClick();
        final AutoCompleteTextView text = a.urlInput.getAutoCompleteTextView();
        text.setText("goo");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.getAdapter().getCount() == 3;
            }
        });
        String found = "";
        int searched = -1;
        for (int i = 0; i < 3; i++) {
            NoteDraft d = (NoteDraft) text.getAdapter().getItem(i);
            // Each row is recorded as panel=text. Search-history rows carry a hint, so the hint is
            // used there, and searched ends up as that row's index.
            found += d.getPanel() + "=" + (d.getHint() != null ? d.getHint() : d.getLabel()) + ";";
            searched = d.getHint() != null ? i : searched;
        }
        assertTrue(found, found.contains("SUGGESTED=http://www.google.com/") && found.contains("HISTORY_URL=http://goodreads.example/")
                && found.contains("SEARCH_HISTORY=good pie"));
        // a picked search-history row searches it again
        text.getOnItemClickListener().onItemClick(null, null, searched, searched);
        assertEquals("http://www.google.com/search?ie=UTF-8&q=good+pie", loaded(a));
        assertFalse(a.inputDialog.isShowing());

        a.urlEditText.performClick();
        enter(a.urlInput.getAutoCompleteTextView(), "example.com/a");
        assertEquals("http://example.com/a", loaded(a));
        assertEquals("http://example.com/a", a.currentUrl);
        a.urlEditText.performClick();
        enter(a.urlInput.getAutoCompleteTextView(), "tomato soup");
        assertEquals("http://www.google.com/search?ie=UTF-8&q=tomato+soup", loaded(a));
        // The search is recorded once in search history.
        assertEquals(1, SearchHistoryStore.getInstance(a).querySearchHistory("tomato soup").size());
        a.urlEditText.performClick();
        // An empty entry loads nothing, so the last URL is still the previous search.
        enter(a.urlInput.getAutoCompleteTextView(), "");
        assertEquals("http://www.google.com/search?ie=UTF-8&q=tomato+soup", loaded(a));
        a.urlEditText.performClick();
        a.cancelButton.performClick();
        assertFalse(a.inputDialog.isShowing());
        // with no site list to search, each pass lists a match once
        PreferenceHelper.putBoolean(a, "isNeedUpdateUrls", false);
        final int[] count = {-1};
        Filter.FilterListener done = new Filter.FilterListener() {
            public void onFilterComplete(int n) {
                count[0] = n;
            }
        };
        for (String typed : new String[] {"goo", "good"}) {
            // The count is reset before each pass, so waitFor waits for this pass's callback and
            // not the one before.
            count[0] = -1;
            ((Filterable) text.getAdapter()).getFilter().filter(typed, done);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return count[0] >= 0;
                }
            });
        }
        // Two rows are left for "good": the history visit ("Good reads") and the search keyword
        // ("good pie").
        assertEquals(2, count[0]);
    }

    @Test
    public void backAndForwardByButtonsKeyAndSwipes() throws Exception {
        MainActivity a = main();
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        page(a, "http://b.example/");
        // The history holds a then b, so back shows a, forward returns to b, and the hardware back
        // key goes to a again.
        a.findViewById(R.id.bottom_btn_back).performClick();
        assertEquals("http://a.example/", a.urlEditText.getText().toString());
        a.findViewById(R.id.bottom_btn_forward).performClick();
        assertEquals("http://b.example/", a.webView.getUrl());
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("http://a.example/", a.urlEditText.getText().toString());
        // swipe left at the page's right edge: forward, also where numbers take a decimal comma
        Locale locale = Locale.getDefault();
        // The swipe is checked under a locale whose decimal separator is a comma. The default
        // locale is restored in finally so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Storing the WebView's own width as "web_width" tells the activity the page is no
            // wider than the view, so it counts as already at its right edge.
            PreferenceHelper.putInt(a, "web_width", a.webView.getWidth());
            // A finger from x=250 to x=100 at a fixed height is a 150 px leftward swipe.
            drag(a.pullWebView, 250, 200, 200, 200, 100, 200, 100, 200);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("http://b.example/", a.webView.getUrl());
        key(a, KeyEvent.KEYCODE_BACK);
        // swipe right: back; with no history left the home page shows
        drag(a.pullWebView, 50, 200, 100, 200, 200, 200, 200, 200);
        assertEquals(View.VISIBLE, a.pullScrollView.getVisibility());
        assertEquals("", a.urlEditText.getText().toString());
        // swipe left on the home page: forward to the page
        drag(a.pullScrollView, 250, 200, 200, 200, 100, 200, 100, 200);
        assertEquals(View.VISIBLE, a.pullWebView.getVisibility());
        assertEquals("http://a.example/", a.urlEditText.getText().toString());
    }

    @Test
    public void pullDownReloadsPage() throws Exception {
        MainActivity a = main();
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        // The finger moves 160 px down (100 to 260) and is held before release; this should
        // trigger exactly one reload.
        drag(a.pullWebView, 100, 100, 100, 120, 100, 250, 100, 260, 100, 260);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void pageLoadFollowsAddressTitleAndHistory() throws Exception {
        MainActivity a = main();
        a.openUrlOrSearch("www.a.example");
        page(a, "http://www.a.example/x");
        assertEquals("http://www.a.example/x", a.urlEditText.getText().toString());
        assertEquals("http://www.a.example/x", a.currentUrl);
        // Robolectric's WebView titles a page by its URL
        assertEquals("http://www.a.example/x", ((TextView) a.tabGroup.getChildAt(0)).getText().toString());
        assertEquals("http://www.a.example/x", HistoryProvider.queryAllHistory(a.getContentResolver()).iterator().next().getPath());
        // the page hands its source over for saving
        ((ActivityHolder) shadowOf(a.webView).getJavascriptInterface("get_source")).getSource("<html>x</html>");
        assertEquals("<html>x</html>", a.pendingSaveContent);
    }

    @Test
    public void savePageAsNoteThenCountsUnread() throws Exception {
        final MainActivity a = main();
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        // not logged in: the login starts, to save afterwards
        a.saveButton.performClick();
        // Saving while logged out starts the first login step and sets "fromSave", so the save can
        // happen after login.
        assertEquals(LogStepOneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceHelper.getBoolean(a, "fromSave"));
        UserApi reg = new UserApi(a, UserAction.REGISTER);
        // A new address each run, using nanoTime, keeps registration from clashing with accounts
        // made by earlier runs.
        reg.setCredentials("saver" + System.nanoTime() + "@mail.example", "secret");
        reg.fetch();
        JSONObject account = reg.getResponse().getJSONObject("data");
        PreferenceHelper.putString(a, "uid", account.getString("u"));
        PreferenceHelper.putString(a, "token", account.getString("token"));
        PreferenceHelper.putBoolean(a, "isLogin", true);
        ((ActivityHolder) shadowOf(a.webView).getJavascriptInterface("get_source")).getSource("<html>x</html>");
        a.saveButton.performClick();
        // The save button stays disabled while the save runs, and waitFor waits until it is
        // enabled again.
        assertFalse(a.saveButton.isEnabled());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.saveButton.isEnabled();
            }
        });
        // once a sync has stored "since", a start asks for the notes saved after it
        PreferenceHelper.putString(a, "since", "0");
        final MainActivity b = main();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return badge(b.logoButton).equals("1");
            }
        });
    }

    @Test
    public void tabsOpenSwitchAndClose() throws Exception {
        MainActivity a = main();
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        a.findViewById(R.id.btm_new_tab).performClick();
        assertEquals(2, a.tabGroup.getChildCount());
        // Only the current tab's WebView is attached to webLayout. The new tab starts checked and
        // shows the home page.
        assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.webLayout)).getChildCount());
        assertTrue(((RadioButton) a.tabGroup.getChildAt(1)).isChecked());
        assertEquals(View.VISIBLE, a.pullScrollView.getVisibility());
        a.openUrlOrSearch("b.example");
        page(a, "http://b.example/");
        ((RadioButton) a.tabGroup.getChildAt(0)).setChecked(true);
        assertEquals("http://a.example/", a.urlEditText.getText().toString());
        ((RadioButton) a.tabGroup.getChildAt(1)).setChecked(true);
        assertEquals("http://b.example/", a.urlEditText.getText().toString());
        // tapping the current tab shows its close button
        tap(a, a.tabGroup.getChildAt(1));
        tap(a, a.closeTabButton);
        assertEquals(1, a.tabGroup.getChildCount());
        assertEquals("http://a.example/", a.urlEditText.getText().toString());
        // pull down and drag left: new tab; drag right: close it
        drag(a.pullWebView, 200, 100, 200, 120, 200, 250, 200, 260, 90, 260, 90, 260);
        assertEquals(2, a.tabGroup.getChildCount());
        assertEquals(1, a.currentWindowIndex);
        drag(a.pullScrollView, 100, 100, 100, 120, 100, 250, 100, 260, 210, 260, 210, 260);
        assertEquals(1, a.tabGroup.getChildCount());
        // New tab is clicked only while its button is visible. Going from one tab to five means
        // the button hides at five.
        for (int i = 0; i < 6; i++) {
            if (a.newTabButton.getVisibility() == View.VISIBLE) {
                a.newTabButton.performClick();
            }
        }
        assertEquals(5, a.tabGroup.getChildCount());
        assertEquals(4, a.currentWindowIndex);
        // At five tabs, the pull-and-left gesture opens no tab either.
        drag(a.pullScrollView, 200, 100, 200, 120, 200, 250, 200, 260, 90, 260, 90, 260);
        assertEquals(5, a.tabGroup.getChildCount());
    }

    @Test
    public void fullScreenReadingAndVideo() throws Exception {
        MainActivity a = main();
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        // Dragging up 100 px hides the action bar and the bottom tab bar; the following 60 px
        // downward drag shows them again.
        drag(a.pullWebView, 100, 300, 100, 250, 100, 200, 100, 200);
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.btm_tab).getVisibility());
        drag(a.pullWebView, 100, 100, 100, 150, 100, 160, 100, 160);
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btm_tab).getVisibility());
        final boolean[] hidden = {false};
        View video = new View(a);
        // A custom view such as a video is shown alone in the full-screen container. The back key
        // hides the container, calls the view's callback and leaves the page as it was.
        a.chromeClient.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(View.VISIBLE, a.fullscreenContainer.getVisibility());
        assertSame(video, a.fullscreenContainer.getChildAt(0));
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.fullscreenContainer.getVisibility());
        assertTrue(hidden[0]);
        assertEquals("http://a.example/", a.webView.getUrl());
    }

    @Test
    public void menuCountsAndEntries() throws Exception {
        // The controller is kept so the activity can be paused and resumed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        page(a, "http://b.example/");
        a.downloadTaskManager.enqueue("http://www.browser.example/file.bin", "file.bin", "application/octet-stream", "ua", 10);
        // back on the screen, the badges show active downloads and unread notes
        PreferenceHelper.putInt(a, "unread_count", 2);
        // Two pause/resume rounds with different unread counts show that each resume reads the
        // current count; the badge shows 5, not 2.
        c.pause().resume();
        PreferenceHelper.putInt(a, "unread_count", 5);
        c.pause().resume();
        assertEquals("1", badge(a.menuButton));
        assertEquals("5", badge(a.logoButton));
        a.menuButton.performClick();
        assertTrue(a.menuDialog.isShowing());
        // The two finished pages give a history count of 2, and the one enqueued download gives a
        // download count of 1.
        assertEquals(a.getString(R.string.menu_history_counts, 2), a.historyCountView.getText().toString());
        assertEquals(a.getString(R.string.menu_download_manager_counts, 1), a.downloadManagerButton.getText().toString());
        int[] labels = {R.string.menu_history, R.string.menu_download_manager, R.string.menu_setting, R.string.menu_contact};
        Class[] screens = {HistoryListActivity.class, DownloadActivity.class, SettingActvity.class, FeedBackActivity.class};
        // Each entry opens its own screen and closes the menu, so the menu is reopened before
        // every click.
        for (int i = 0; i < labels.length; i++) {
            a.menuButton.performClick();
            menuEntry(a, labels[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertFalse(a.menuDialog.isShowing());
        }
        a.menuButton.performClick();
        menuEntry(a, R.string.menu_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        a.menuButton.performClick();
        menuEntry(a, R.string.menu_check_update).performClick();
        assertEquals(a.getString(R.string.check_update), ShadowToast.getTextOfLatestToast());
        a.menuButton.performClick();
        menuEntry(a, R.string.menu_clear_history).performClick();
        assertEquals(0, HistoryProvider.queryAllHistory(a.getContentResolver()).size());
        a.logoButton.performClick();
        assertEquals(NoteListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static String badge(View target) {
        // The badge is expected as the second child of the target's parent. A missing or hidden
        // badge reads as "", so stale text in a hidden badge is never reported.
        View badge = ((android.view.ViewGroup) target.getParent()).getChildAt(1);
        return badge instanceof BadgeView && badge.isShown() ? ((BadgeView) badge).getText().toString() : "";
    }

    static View menuEntry(MainActivity a, int label) {
        android.view.ViewGroup list = (android.view.ViewGroup) a.historyCountView.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Entries are matched by prefix because some labels, like the history count, are
            // followed by a number.
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(a.getString(label))) {
                return list.getChildAt(i);
            }
        }
        // When no entry matches, the failure message names the label that was looked for.
        throw new AssertionError(a.getString(label));
    }

    @Test
    public void shareSendsPageOrApp() throws Exception {
        MainActivity a = main();
        // With no page open, the share subject is the app's share title. After a page has loaded,
        // the shared text carries its URL.
        a.menuShareClick(null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        a.openUrlOrSearch("a.example");
        page(a, "http://a.example/");
        a.menuShareClick(null);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://a.example/"));
    }

    @Test
    public void outsideLinksOpenPageSettingsOrHelp() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/"))).setup();
        MainActivity a = c.get();
        assertEquals("http://a.example/", loaded(a));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://b.example/")));
        // The URL from the second intent is loaded after a delay on the main looper, so 200 ms are
        // run before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("http://b.example/", loaded(a));
        // A link to the browser's own host opens settings instead of loading a page.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://browser.example")));
        assertEquals(SettingActvity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the guide's finish: help page and the new favourites
        ItemCover site = new ItemCover();
        site.setPath("http://c.example");
        a.dataManager.insertFavorite(site, ItemType.FAVORITE);
        // The "updateGrid" action loads the help page and rereads favourites from the data
        // manager, so the one just inserted appears in the list.
        c.newIntent(new Intent().putExtra("action", "updateGrid"));
        assertEquals("http://www.browser.example/help.html", loaded(a));
        String favourites = "";
        for (Object f : a.favoriteList) {
            favourites += ((ItemCover) f).getPath() + " ";
        }
        assertTrue(favourites, favourites.contains("http://c.example "));
        a.dataManager.deleteFavoritesByType(ItemType.FAVORITE); // the store outlives this test
        // links of other apps reach the browser
        ActivityInfo info = a.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://d.example/")), 0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    @Test
    public void rotationKeepsTabs() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.newTabButton.performClick();
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity handles the orientation change itself: the controller keeps the same
        // instance, and the second tab survives.
        c.configurationChange(land);
        assertSame(a, c.get());
        assertEquals(2, a.tabGroup.getChildCount());
    }
}
