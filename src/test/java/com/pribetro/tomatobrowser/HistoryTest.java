/*
 * Tests the home grid of shortcuts, AddToHomeActivity, the recent list on the home page,
 * HistoryListActivity, and the HistoryProvider and FavoriteDao calls behind them. Visits are
 * recorded either by calling the browser's WebViewClient directly or through
 * HistoryProvider.addVisit, and short sleeps keep their timestamps distinct so orders by time are
 * fixed. Activities that return results are started by hand from the captured intent, and their
 * result is handed back to the caller with receiveResult. Favorites are removed before and after
 * each test because FavoriteDao keeps its state across tests.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.database.FavoriteDao;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.widget.ItemType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * History and home shortcuts: the home grid, AddToHomeActivity, the recent list, the history
 * screen, and the rules of HistoryProvider and FavoriteDao they rest on.
 */
public class HistoryTest extends AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ContentResolver cr() {
        return app().getContentResolver();
    }

    static MainActivity main() {
        // firstLoad is set to true before every MainActivity built in these tests.
        PreferenceHelper.putBoolean(app(), "firstLoad", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A visit as the browser records it: its WebViewClient hears the page finish. */
    static void visit(MainActivity a, String url) throws Exception {
        // Calling onPageFinished directly records the visit just as a real page load would.
        a.viewClient.onPageFinished(a.webView, url);
        // The pause gives each visit a later timestamp than the one before, so newest-first orders
        // are fixed.
        Thread.sleep(3);
    }

    static String url(View row) {
        // Rows keep their URL as a view tag keyed by R.string.url.
        return (String) row.getTag(R.string.url);
    }

    static View row(ListView list, int i) {
        // With no convertView the adapter builds a new row, so rows not laid out on screen can be
        // checked too.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Cleared both before and after, so neither this class nor any other sees shortcuts left
     * behind.
     */
    @Before
    @After
    public void noFavorites() {
        // FavoriteDao is a singleton that outlives each test's app data, in other classes too
        FavoriteDao.getInstance(app()).deleteFavoritesByType(ItemType.FAVORITE);
    }

    @Test
    public void homeGridAddsOpensEditsAndDeletesShortcuts() throws Exception {
        final MainActivity a = main();
        final GridView grid = (GridView) a.findViewById(R.id.gv_MostedView);
        // With no shortcuts, the first cell shows the add button, which opens AddToHomeActivity
        // for a result.
        grid.getChildAt(0).findViewById(R.id.grid_item_addBtn).performClick();
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0x115, req.requestCode);
        AddToHomeActivity add = start(AddToHomeActivity.class, req.intent);
        add.urlEdit.setText("http://news.example.com/a");
        add.findViewById(R.id.add_page_by_btnView).performClick();
        // The result is passed back to MainActivity by hand, as the system would after the screen
        // finishes.
        shadowOf(a).receiveResult(req.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // the icon comes from the stand-in and shows as an image
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View cell = grid.getChildAt(0);
                ImageView img = cell == null ? null : (ImageView) cell.findViewById(R.id.grid_item_imgView);
                return img != null && img.getVisibility() == View.VISIBLE && img.getDrawable() != null;
            }
        });
        ItemCover fav = (ItemCover) a.favoriteList.get(0);
        // The caption holds the icon path, which ends with a file name built from the shortcut's
        // host.
        assertTrue(fav.getCaption().endsWith("nlogo%2FbmV3cy5leGFtcGxlLmNvbQ%3D%3D.png"));

        // Tapping a shortcut loads its URL in the browser's WebView.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("http://news.example.com/a", shadowOf(a.webView).getLastLoadedUrl());

        // A long press opens the same screen in edit mode, with the shortcut's url and its row id
        // as extras.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0x115, req.requestCode);
        assertEquals("http://news.example.com/a", req.intent.getStringExtra("url"));
        assertEquals(fav.getSourceId(), req.intent.getLongExtra("id", -1));
        AddToHomeActivity edit = start(AddToHomeActivity.class, req.intent);
        // Deleting and returning the result empties favoriteList, and the first cell shows the add
        // button again.
        edit.findViewById(R.id.del_btn).performClick();
        shadowOf(a).receiveResult(req.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.favoriteList.size());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_item_addBtn).getVisibility());
    }

    @Test
    public void addToHomeFromHistoryListsAndEditsHost() throws Exception {
        // Two visits to one URL and a later single visit to another make the two lists differ:
        // most visited puts "often" first, recent puts "late" first.
        HistoryProvider.addVisit(cr(), "http://often.example/", "Often");
        HistoryProvider.addVisit(cr(), "http://often.example/", "Often");
        Thread.sleep(3);
        HistoryProvider.addVisit(cr(), "http://late.example/", "Late");
        AddToHomeActivity add = start(AddToHomeActivity.class, new Intent());
        ListView most = (ListView) add.findViewById(R.id.add_page_by_listView1);
        ListView recent = (ListView) add.findViewById(R.id.add_page_by_listView2);
        assertEquals("http://often.example/", url(row(most, 0)));
        assertEquals("http://late.example/", url(row(recent, 0)));

        // With an empty URL the screen shows add_page_to_home_empt and stays open.
        add.findViewById(R.id.add_page_by_btnView).performClick();
        assertEquals(app().getString(R.string.add_page_to_home_empt), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // The add button on a recent row finishes with result code 277 and the row's URL and new
        // id.
        row(recent, 0).findViewById(R.id.rencently_item_add).performClick();
        assertEquals(277, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        assertEquals("http://late.example/", result.getStringExtra("url"));
        FavoriteDao dao = FavoriteDao.getInstance(add);
        // A caption is stored first so the edit below can be seen dropping it.
        dao.updateFavorite(result.getLongExtra("id", -1), null, "", "/icon.png");

        // edit mode: another host replaces the URL and drops the old icon
        AddToHomeActivity edit = start(AddToHomeActivity.class, new Intent().putExtras(result));
        // The old result's extras put the screen in edit mode for the same id.
        edit.urlEdit.setText("http://other.example/");
        edit.findViewById(R.id.add_page_by_btnView).performClick();
        assertEquals(277, shadowOf(edit).getResultCode());
        assertEquals(result.getLongExtra("id", -1), shadowOf(edit).getResultIntent().getLongExtra("id", 0));
        // Editing updates the one existing row rather than inserting another, so one favorite
        // remains.
        List favs = dao.queryFavorites(ItemType.FAVORITE, 9);
        assertEquals(1, favs.size());
        assertEquals("http://other.example/", ((ItemCover) favs.get(0)).getPath());
        assertEquals("", ((ItemCover) favs.get(0)).getCaption());
    }

    @Test
    public void recentListShowsOpensDeletesAndClears() throws Exception {
        MainActivity a = main();
        visit(a, "http://one.example/");
        visit(a, "http://two.example/");
        visit(a, "http://three.example/");
        // showHomePage refreshes the recent list from the recorded visits, newest first.
        a.showHomePage();
        ListView list = (ListView) a.findViewById(R.id.layout_recentlyView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("http://three.example/", url(row(list, 0)));

        // Row 2 is the oldest visit, and tapping it loads that URL.
        row(list, 2).performClick();
        assertEquals("http://one.example/", shadowOf(a.webView).getLastLoadedUrl());

        // The delete button removes only that visit, and the next newest moves to the top.
        row(list, 0).findViewById(R.id.home_page_rencently_item_del).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("http://two.example/", url(row(list, 0)));

        a.findViewById(R.id.btn_recently_clear).performClick();
        // Idling lets the clear finish before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(HistoryProvider.queryAllHistory(cr()).isEmpty());
    }

    @Test
    public void historyScreenGroupsOpensDeletesAndClears() throws Exception {
        MainActivity a = main();
        visit(a, "http://old.example/");
        visit(a, "http://mid.example/");
        visit(a, "http://new.example/");
        // One visit is moved back a day through the provider, so the history screen has two day
        // groups.
        long yesterday = System.currentTimeMillis() - 86400000L;
        ContentValues v = new ContentValues();
        v.put("date", yesterday);
        cr().update(HistoryProvider.CONTENT_URI, v, "url = ?", new String[]{"http://old.example/"});
        a.showHomePage();

        a.findViewById(R.id.btn_menu).performClick();
        // menuHistoryClick starts HistoryListActivity for a result, captured next.
        a.menuHistoryClick(null);
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        HistoryListActivity h = start(HistoryListActivity.class, req.intent);
        ListView list = (ListView) h.findViewById(R.id.history_listview);
        // Three visits give four rows: row 0 is a header, today's two rows follow, and the moved
        // visit is row 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.history_item_header_tv).getVisibility());
        assertEquals(BrowserUtils.formatWeekdayDate(System.currentTimeMillis()), day(list, 1));
        // Row 2 is on the same day as row 1, so its day text is hidden.
        assertNull(day(list, 2));
        assertEquals(BrowserUtils.formatWeekdayDate(yesterday), day(list, 3));

        // Deleting a row shows history_delete_tips and removes it from the list.
        row(list, 2).findViewById(R.id.history_item_clear_btn).performClick();
        assertEquals(app().getString(R.string.history_delete_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        // Clearing leaves only the header row, hence a count of 1.
        h.clearHistroy$Click(null);
        assertEquals(app().getString(R.string.history_clear_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        h.backHistroy$Click(null);
        // Back finishes with result 273; handing it to MainActivity empties its recent list too.
        assertEquals(273, shadowOf(h).getResultCode());
        shadowOf(a).receiveResult(req.intent, 273, null);
        assertEquals(0, ((ListView) a.findViewById(R.id.layout_recentlyView)).getAdapter().getCount());
    }

    /** The day header of a history row, or null where the row continues the day above. */
    static String day(ListView list, int i) {
        TextView t = (TextView) row(list, i).findViewById(R.id.history_item_time_tv);
        // A hidden day label means the row shares its day with the row above.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void historyScreenOpensPagesAndItsTitleBarWorks() throws Exception {
        HistoryProvider.addVisit(cr(), "http://one.example/", "One");
        HistoryListActivity h = start(HistoryListActivity.class, new Intent());
        ListView list = (ListView) h.findViewById(R.id.history_listview);
        // Position 1 is the first visit because position 0 is the header; the tap opens
        // MainActivity with the URL as data.
        list.performItemClick(row(list, 1), 1, 1);
        Intent open = shadowOf(h).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://one.example/", open.getDataString());

        h = start(HistoryListActivity.class, new Intent());
        h.findViewById(R.id.btn_noteLogo).performClick();
        assertEquals(NoteListActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        h.findViewById(R.id.UrlText).performClick();
        h.urlInput.getAutoCompleteTextView().setText("typed.example");
        // onResult gets the typed text as it stands, opens MainActivity with it as data and closes
        // the input dialog.
        h.urlListener.onResult(h.urlInput.getText().toString());
        assertEquals("typed.example", shadowOf(h).getNextStartedActivity().getDataString());
        assertFalse(h.inputDialog.isShowing());

        h = start(HistoryListActivity.class, new Intent());
        h.findViewById(R.id.btn_menu).performClick();
        // The menu shows the history count, formatted from menu_history_counts with 1.
        assertEquals(app().getString(R.string.menu_history_counts, 1), h.historyCountView.getText().toString());
        ArrayList<View> clear = new ArrayList<View>();
        // The clear item is found by its text inside the menu dialog's window.
        h.menuDialog.getWindow().getDecorView().findViewsWithText(clear,
                app().getString(R.string.menu_clear_history), View.FIND_VIEWS_WITH_TEXT);
        clear.get(0).performClick();
        // After clearing, only the header row is left.
        assertEquals(1, ((ListView) h.findViewById(R.id.history_listview)).getAdapter().getCount());
        h.backHistroy$Click(null);
        assertEquals(273, shadowOf(h).getResultCode());
    }

    @Test
    public void historyProviderMergesRevisitsAndOrdersAsAsked() throws Exception {
        for (int i = 0; i < 32; i++) {
            HistoryProvider.addVisit(cr(), "http://p" + i + ".example/", "P" + i);
        }
        Thread.sleep(3);
        HistoryProvider.addVisit(cr(), "http://p5.example/", "Again");
        // Visiting p5 again merges into its row, so 32 distinct URLs give 32 rows, not 33.
        assertEquals(32, HistoryProvider.queryAllHistory(cr()).size());
        List<ItemCover> recent = HistoryProvider.queryHistory(cr(), null, 30);
        assertEquals(30, recent.size());
        // The merged row takes the newer title, comes first by time, and counts 2 visits in its
        // ratio.
        assertEquals("Again", recent.get(0).getName());
        assertEquals(2, (int) recent.get(0).getRatio());
        // Ordering by visit count puts p5, the one URL visited twice, first, and the limit of 10
        // caps the size.
        List<ItemCover> most = HistoryProvider.queryHistory(cr(), "visits DESC", 10);
        assertEquals("http://p5.example/", most.get(0).getPath());
        assertEquals(10, most.size());
    }

    @Test
    public void favoriteDaoGivesTheGridNineAndUpdatesOneRow() {
        FavoriteDao dao = FavoriteDao.getInstance(app());
        long[] ids = new long[10];
        for (int i = 0; i < 10; i++) {
            ItemCover c = new ItemCover();
            c.setPath("http://s" + i + ".example/");
            ids[i] = dao.insertFavorite(c, ItemType.FAVORITE);
        }
        dao.updateFavorite(ids[3], "http://s3.example/", "", "/s3.png");
        // With a limit of 9, the grid gets the first nine favorites in insert order, though ten
        // exist.
        List favs = dao.queryFavorites(ItemType.FAVORITE, 9);
        assertEquals(9, favs.size());
        for (int i = 0; i < 9; i++) {
            ItemCover c = (ItemCover) favs.get(i);
            assertEquals(ids[i], c.getSourceId());
            // updateFavorite changed only row 3; the other rows keep a null caption.
            assertEquals(i == 3 ? "/s3.png" : null, c.getCaption());
        }
    }
}
