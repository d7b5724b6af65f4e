/*
 * Exercises each database store of this package through its public methods: favorites, search
 * history, global and locale top sites, search engines per area, nations, notes per user and since
 * configs. The stores are fetched with getInstance and outlive a single test, so tests clear their
 * tables first, use their own keys, or delete what they added. Tests that depend on the "country"
 * preference first wait for the app's start-up sync to set it, so the sync cannot overwrite rows
 * mid-test. The small builders at the bottom fill model items from plain values, and names, titles
 * and nids turn a result list into a bracketed string so that order can be checked in one
 * assertion.
 */
package com.pribetro.tomatobrowser.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pribetro.tomatobrowser.AppTest;
import com.pribetro.tomatobrowser.model.item.ContentInfo;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.model.item.ExtendedNoteItem;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.model.item.LabelEntry;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.model.item.SortableItem;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.widget.ItemType;
import com.pribetro.tomatobrowser.widget.SuggestionType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Data rules of the stores, through their public methods. */
public class DataStoresTest extends AppTest {

    /**
     * Robolectric's application for this test; a store built by an earlier test may still hold
     * that test's Context instead.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void favoritesOrderLimitUpdateAndDelete() {
        // Both types are cleared first because the singleton's table may hold rows from earlier
        // tests, and those rows would change the lists compared below.
        FavoriteDao dao = FavoriteDao.getInstance(ctx);
        dao.deleteFavoritesByType(ItemType.FAVORITE);
        dao.deleteFavoritesByType(ItemType.HISTORY);
        // Visits go into ratio and the capture into caption. Only A and H get a non-empty capture,
        // which is what the null-type query selects on.
        long a = dao.insertFavorite(cover("A", "http://a/", 1, "/a.png"), ItemType.FAVORITE);
        long b = dao.insertFavorite(cover("B", "http://b/", 5, ""), ItemType.FAVORITE);
        dao.insertFavorite(cover("C", "http://c/", 3, ""), ItemType.FAVORITE);
        dao.insertFavorite(cover("H", "http://h/", 9, "/h.png"), ItemType.HISTORY);
        // type asc, visits desc; size limits, 0 = all; null type = rows with a capture
        assertEquals("[B, C]", names(dao.queryFavorites(ItemType.FAVORITE, 2)));
        assertEquals("[B, C, A]", names(dao.queryFavorites(ItemType.FAVORITE, 0)));
        // With a null type only the captured rows come back: favorite A sorts before history H by
        // type, whatever their visits.
        assertEquals("[A, H]", names(dao.queryFavorites(null, 0)));
        assertEquals("[H]", names(dao.queryFavorites(ItemType.HISTORY, 0)));
        // A limit of 1 keeps only the most visited favorite, B with 5 visits, and its source id is
        // the row id insertFavorite returned.
        ItemCover first = (ItemCover) dao.queryFavorites(ItemType.FAVORITE, 1).get(0);
        assertEquals(b, first.getSourceId());
        assertEquals("http://b/", first.getPath());

        // Updating by id b replaces the URL, name and capture together, so B becomes B2 and now
        // has a capture.
        dao.updateFavorite(b, "http://other/", "B2", "/b.png");
        // With id -1 the row is found by URL instead. The results keep C's name, so the empty name
        // did not replace it, while the capture "/c.png" was stored and moves C into the null-type
        // list.
        dao.updateFavorite(-1, "http://c/", "", "/c.png");
        assertEquals("[B2, C, A]", names(dao.queryFavorites(ItemType.FAVORITE, 0)));
        assertEquals("[B2, C, A, H]", names(dao.queryFavorites(null, 0)));
        // Index 1 of the captured list is C (3 visits), after B2 (5) and before A (1).
        assertEquals("/c.png", ((ItemCover) dao.queryFavorites(null, 0).get(1)).getCaption());

        // The capture is removed and the path replaced: A stays a favorite but leaves the captured
        // list.
        dao.clearFavoriteCapture(a, "http://a2/");
        ItemCover cleared = (ItemCover) dao.queryFavorites(ItemType.FAVORITE, 0).get(2);
        assertEquals("http://a2/", cleared.getPath());
        assertEquals("[B2, C, H]", names(dao.queryFavorites(null, 0)));

        // deleteFavoriteById takes an int, so the long row id is cast.
        dao.deleteFavoriteById((int) b);
        dao.deleteFavoritesByType(ItemType.HISTORY);
        assertEquals("[C, A]", names(dao.queryFavorites(ItemType.FAVORITE, 0)));
        assertEquals("[C]", names(dao.queryFavorites(null, 0)));
    }

    @Test
    public void searchHistoryCountsKeywordsAndSuggestsByHeat() throws Exception {
        // The start-up sync writes "country" too; waiting first keeps it from overwriting the
        // values this test sets.
        startupSyncDone();
        SearchHistoryStore store = SearchHistoryStore.getInstance(ctx);
        store.clearSearchHistory();
        // the singleton keeps the Context of the test that first built it: set the pref there
        PreferenceHelper.putString(store.context, "country", "");
        // With an empty country the keyword is stored with the value "global", as the assertion
        // below on apple shows.
        store.recordSearchKeyword("apple");
        PreferenceHelper.putString(store.context, "country", "gb");
        store.recordSearchKeyword("tomato");
        store.recordSearchKeyword("tomato");
        store.recordSearchKeyword("tomato");
        // Each entry keeps the country in value and the number of times recorded in rank: one
        // recording for apple, three for tomato.
        LabelEntry apple = store.querySearchHistory("apple").get(0);
        assertEquals("global", apple.getValue());
        assertEquals(1, apple.getRank());
        LabelEntry tomato = store.querySearchHistory("tomato").get(0);
        assertEquals("gb", tomato.getValue());
        assertEquals(3, tomato.getRank());
        // a repeat raises its own keyword, not a hotter one containing it
        store.recordSearchKeyword("tom");
        store.recordSearchKeyword("tom");
        // "tom" also matches "tomato", yet tom (count 2) comes first, ahead of tomato (count 3).
        ArrayList<LabelEntry> tom = store.querySearchHistory("tom");
        assertEquals("tom", tom.get(0).getKey());
        assertEquals(2, tom.get(0).getRank());
        assertEquals(3, tom.get(1).getRank());

        // ... also when five hotter ones contain it
        store.recordSearchKeyword("kw");
        // kw1 to kw6 go in directly through insertSearchHistory with counts 10 to 60, all
        // containing "kw".
        for (int i = 1; i <= 6; i++) {
            LabelEntry e = new LabelEntry();
            e.setKey("kw" + i);
            e.setRank(i * 10);
            store.insertSearchHistory(e);
        }
        // The second recording raises kw itself to 2 and leaves kw1 to kw6 unchanged.
        store.recordSearchKeyword("kw");
        assertEquals(2, store.querySearchHistory("kw").get(0).getRank());
        // Suggestions are capped at five, ordered by count from high to low: kw6 (60) down to kw2
        // (20), leaving out kw1 (10) and kw (2).
        ArrayList<NoteDraft> drafts = store.querySearchSuggestions("kw");
        assertEquals(5, drafts.size());
        assertEquals("kw6", drafts.get(0).getHint());
        assertEquals("kw2", drafts.get(4).getHint());
        // The suggestion's order carries the entry's count.
        assertEquals(Integer.valueOf(60), drafts.get(0).getOrder());
        assertEquals(SuggestionType.SEARCH_HISTORY, drafts.get(0).getPanel());
        // "mat" sits inside "tomato", so suggestions match anywhere in the keyword, not only at
        // its start.
        assertEquals("tomato", store.querySearchSuggestions("mat").get(0).getHint());

        store.clearSearchHistory();
        // After clearing, even an empty query suggests nothing.
        assertTrue(store.querySearchSuggestions("").isEmpty());
    }

    @Test
    public void globalSitesPageSearchAndClear() throws Exception {
        GlobalNationDatabase db = GlobalNationDatabase.getInstance(ctx);
        db.clearUrls();
        // All seven sites are saved, with 7 given as their count.
        db.saveUrls(sites(), 7);
        // Page 2 of size 5 asks for up to 10 rows and gets all seven, so a page returns every row
        // up to page times size, as the notes store does.
        checkTop(db.getTopUrls(1, 2), db.getTopUrls(2, 5));
        // Six sites are named "Site n" but the name search returns five, and only the unnamed
        // seventh site is found by its URL.
        checkSearch(db.searchUrls("Site"), db.searchUrls("www.s7"));
        db.clearUrls();
        assertTrue(db.getTopUrls(1, 10).isEmpty());
    }

    @Test
    public void localeSitesPageSearchAndClear() throws Exception {
        LocaleNationDatabase db = LocaleNationDatabase.getInstance(ctx);
        db.clearUrls();
        // The locale store is held to the same paging, search and clear rules as the global one.
        db.saveUrls(sites(), 7);
        checkTop(db.getTopUrls(1, 2), db.getTopUrls(2, 5));
        checkSearch(db.searchUrls("Site"), db.searchUrls("www.s7"));
        db.clearUrls();
        assertTrue(db.getTopUrls(1, 10).isEmpty());
    }

    @Test
    public void enginesPerAreaUpsertAndClear() throws Exception {
        startupSyncDone();
        SearchEngineDao dao = SearchEngineDao.getInstance(ctx);
        JSONArray us = new JSONArray();
        us.put(engine("www.bing.com", "Bing", 2));
        us.put(engine("www.google.com", "Google", 1));
        us.put(engine("duckduckgo.com", "DuckDuckGo", 3));
        // Each call saves its array under one area code. The second call saves only its single
        // engine with a count of 1.
        dao.insertEngines(us, us.length(), "xa");
        JSONArray gb = new JSONArray();
        gb.put(engine("www.yahoo.com", "Yahoo", 1));
        dao.insertEngines(gb, 1, "xb");

        // Engines come back in their order field (1, 2, 3), not in insertion order.
        ArrayList list = dao.getEnginesByArea("xa");
        assertEquals("[Google, Bing, DuckDuckGo]", titles(list));
        ContentInfo google = (ContentInfo) list.get(0);
        // The area is read back through url, the domain through summary, the logo through category
        // and the search URL through author; a new engine is disabled.
        assertEquals("xa", google.getUrl());
        assertEquals("www.google.com", google.getSummary());
        assertEquals("www.browser.example/static/engine/www.google.com.png", google.getCategory());
        assertEquals("http://www.google.com/s?q=%s", google.getAuthor());
        assertFalse(google.getEnabled());

        google.setEnabled(true);
        // Saving with an existing domain and area updates that row: the list still holds four
        // engines and the first now reads as enabled.
        dao.saveEngine(google, google.getSummary(), "xa");
        ContentInfo ask = new ContentInfo();
        ask.setUrl("xa");
        ask.setSummary("www.ask.com");
        ask.setTitle("Ask");
        ask.setLength(4);
        ask.setAuthor("http://www.ask.com/?q=%s");
        // A domain not yet stored in the area is added, and with order 4 it comes last.
        dao.saveEngine(ask, ask.getSummary(), "xa");
        list = dao.getEnginesByArea("xa");
        assertEquals("[Google, Bing, DuckDuckGo, Ask]", titles(list));
        assertTrue(((ContentInfo) list.get(0)).getEnabled());
        assertEquals("[Yahoo]", titles(dao.getEnginesByArea("xb")));

        // clearEngines reports true and empties every area, not just one.
        assertTrue(dao.clearEngines());
        assertTrue(dao.getEnginesByArea("xa").isEmpty());
        assertTrue(dao.getEnginesByArea("xb").isEmpty());
    }

    @Test
    public void nationsByContinentOrderedByCode() {
        TomatoNationDatabase db = TomatoNationDatabase.getInstance(ctx);
        ArrayList nations = new ArrayList();
        nations.add(nation(91, 392, "jp", "Japan"));
        nations.add(nation(91, 156, "cn", "China"));
        nations.add(nation(92, 826, "gb", "United Kingdom"));
        // Nations are saved in the order jp, cn, gb, with their count passed alongside.
        db.saveNations(nations, nations.size());
        // The continent code goes in through count. Rows come back sorted by numeric code, so
        // China (156) comes before Japan (392).
        ArrayList asia = db.getNationsByContinent(91);
        assertEquals(2, asia.size());
        SortableItem first = (SortableItem) asia.get(0);
        assertEquals("China", first.getDescription());
        assertEquals("cn", first.getLabel());
        assertEquals(156, first.getSortOrder());
        // Every field set by nation() reads back unchanged, including the fixed position 7.
        assertEquals(91, first.getCount());
        assertEquals("Continent91", first.getUrl());
        assertEquals(7, first.getPosition());
        assertEquals("Japan", ((SortableItem) asia.get(1)).getDescription());
        assertEquals(1, db.getNationsByContinent(92).size());
        assertTrue(db.getNationsByContinent(95).isEmpty());
        // A continent with no nations gives an empty list, but -1 gives null.
        assertNull(db.getNationsByContinent(-1));
    }

    @Test
    public void storesCloseTheirCursors() {
        // Collects every cursor the factory creates, so that afterwards each one can be checked
        // for being closed.
        final List<Cursor> opened = new ArrayList<Cursor>();
        SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table,
                    SQLiteQuery query) {
                Cursor c = new SQLiteCursor(driver, table, query);
                opened.add(c);
                return c;
            }
        };
        // The helpers are swapped for ones backed by the same database files but built with the
        // recording factory. The originals are put back in finally, so later tests get unchanged
        // singletons.
        TomatoNationDatabase nations = TomatoNationDatabase.getInstance(ctx);
        LocaleNationDatabase sites = LocaleNationDatabase.getInstance(ctx);
        DatabaseHelper nationsHelper = nations.helper;
        DatabaseHelper sitesHelper = sites.helper;
        nations.helper = new DatabaseHelper(ctx, "tomatonations.db", factory, 1);
        sites.helper = new DatabaseHelper(ctx, "locale.db", factory, 1);
        try {
            // Opening the databases comes first, and any cursor made during that is dropped, so
            // the count covers only the four calls that follow.
            nations.helper.getWritableDatabase();
            sites.helper.getWritableDatabase();
            opened.clear();
            // The four calls are expected to open one cursor each: the nation lookup, the site
            // search, and the two upserts on the since table.
            nations.getNationsByContinent(91);
            sites.searchUrls("www");
            SQLiteDatabase db = nations.helper.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("uid", "c1");
            DbOperator op = new DbOperator();
            op.insertOrUpdate(db, "tomato_since_config", v, "uid", "c1");
            op.insertOrUpdateByTwoKeys(db, "tomato_since_config", v, "uid", "c1", "sinced", "");
            // Closing the nations helper before the original is restored leaves no open connection
            // tied to the swapped helper.
            nations.helper.close();
        } finally {
            nations.helper = nationsHelper;
            sites.helper = sitesHelper;
        }
        // Exactly four cursors were made, and every one must be closed by the store that opened
        // it.
        assertEquals(4, opened.size());
        for (Cursor c : opened) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void notesPerUserPagedUpsertedAndFound() {
        NoteStore store = NoteStore.getInstance(ctx);
        // The note's nid goes in through title, its text through author and its update time
        // through tags, under a user id.
        store.addNote(note("n1", "hello world", "1700000000001", "http://a/"), "du1");
        store.addNote(note("n2", "second hello", "1700000000003", "http://a/"), "du1");
        store.addNote(note("n3", "hello other", "1700000000002", "http://a/"), "du2");
        // page*size rows from the newest: page 2 of size 1 holds both
        assertEquals("[n2, n1]", nids(store.loadNotePage(2, 1, "du1")));
        // Page 1 of size 1 gives only the newest note, n2 with the highest update time.
        assertEquals("[n2]", nids(store.loadNotePage(1, 1, "du1")));
        // Only n3 belongs to du2, and its fields read back unchanged.
        NoteItemBase read = (NoteItemBase) store.loadNotePage(1, 1, "du2").get(0);
        assertEquals("hello other", read.getAuthor());
        assertEquals("1700000000002", read.getTags());
        assertEquals(NoteType.SELF_EDIT, read.getType());
        // note() never sets a view type, yet the stored note reads back with 1.
        assertEquals(1, read.getViewType());

        // the upsert keeps one row per nid and takes action from viewType
        NoteItemBase gone = note("n1", "hello world", "1700000000004", "http://a/");
        // A view type of 2 marks n1 so that the page load no longer lists it.
        gone.setViewType(2);
        store.updateNote(gone, "du1");
        NoteItemBase fresh = note("n4", "new one", "1700000000005", "http://b/");
        fresh.setViewType(1);
        store.updateNote(fresh, "du1");
        // The page holds only notes with view type 1, newest first: n4 (…005) before n2 (…003),
        // with n1 left out.
        assertEquals("[n4, n2]", nids(store.loadNotePage(1, 10, "du1")));
        // The URL search still finds n1 whatever its view type, newest first.
        assertEquals("[n1, n2]", nids(store.findNotesByUrl("http://a/", "du1")));
        // The content search keeps only view-type-1 notes: n1 also contains "hello" but is left
        // out.
        assertEquals("[n2]", nids(store.searchActionOneNotesByContent("hello", "du1")));

        // Deleting takes only the nid, without a user id.
        store.deleteNote("n2");
        assertEquals("[n4]", nids(store.loadNotePage(1, 10, "du1")));
        assertEquals("[n1]", nids(store.findNotesByUrl("http://a/", "du1")));
        // the store outlives this test's app: later tests must not find these notes
        store.deleteNote("n1");
        store.deleteNote("n3");
        store.deleteNote("n4");
    }

    @Test
    public void sinceConfigKeptPerUid() {
        SinceConfigDao dao = SinceConfigDao.getInstance(ctx);
        // Saving twice for the same uid keeps one row holding the later value.
        dao.saveSinceConfig(since("du1", "1700000000000"), "du1");
        dao.saveSinceConfig(since("du1", "1700000000009"), "du1");
        dao.saveSinceConfig(since("du2", "5"), "du2");
        ArrayList list = dao.loadSinceConfigs("du1");
        assertEquals(1, list.size());
        assertEquals("1700000000009", ((CounterItem) list.get(0)).getValue());
        assertEquals("5", ((CounterItem) dao.loadSinceConfigs("du2").get(0)).getValue());
        // A uid with no config gives an empty list, not null.
        assertTrue(dao.loadSinceConfigs("du3").isEmpty());
    }

    /** The app's start syncs the engines, then sets "country"; wait so it races no store. */
    private void startupSyncDone() throws Exception {
        // Polls until "country" is non-empty, which the start-up sync sets only after it has
        // synced the engines.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceHelper.getString(ctx, "country").length() > 0;
            }
        });
    }

    /**
     * The first page holds sites 1 and 2 in topOrder, and the logo URL is read back through
     * nickname. Asking up to page 2 returns all seven, with site 7 last.
     */
    private static void checkTop(List page1, List upToPage2) {
        assertEquals(2, page1.size());
        assertEquals("http://www.s1.com/", ((ExtendedNoteItem) page1.get(0)).getUrl());
        assertEquals("http://www.browser.example/static/logo/s1.com.png",
                ((ExtendedNoteItem) page1.get(0)).getNickname());
        assertEquals("http://www.s2.com/", ((ExtendedNoteItem) page1.get(1)).getUrl());
        assertEquals(7, upToPage2.size());
        assertEquals("http://www.s7.com/", ((ExtendedNoteItem) upToPage2.get(6)).getUrl());
    }

    /**
     * Name search results are suggestions of type SUGGESTED, carrying domainName as name and link
     * as label.
     */
    private static void checkSearch(List byName, List byUrl) {
        assertEquals(5, byName.size());
        NoteDraft d = (NoteDraft) byName.get(0);
        assertEquals(SuggestionType.SUGGESTED, d.getPanel());
        assertEquals("Site 1", d.getName());
        assertEquals("http://www.s1.com/", d.getLabel());
        assertEquals(1, byUrl.size());
        assertEquals("http://www.s7.com/", ((NoteDraft) byUrl.get(0)).getLabel());
    }

    /** Seven sites as topsite.do sends them, out of order; the last has no domainName. */
    private static JSONArray sites() throws Exception {
        JSONArray a = new JSONArray();
        // The orders are shuffled so the tests show that rows sort by topOrder and not by
        // insertion.
        int[] orders = {3, 1, 2, 6, 5, 4, 7};
        for (int o : orders) {
            String domain = "s" + o + ".com";
            JSONObject s = new JSONObject().put("domain", domain).put("topOrder", o)
                    .put("suffix", "com").put("link", "http://www." + domain + "/")
                    .put("country", "global").put("ischeck", "1")
                    .put("logoUrl", "http://www.browser.example/static/logo/" + domain + ".png");
            // Site 7 gets no domainName, so a search by name cannot find it and only a URL search
            // can.
            if (o < 7) {
                s.put("domainName", "Site " + o);
            }
            a.put(s);
        }
        return a;
    }

    private static JSONObject engine(String domain, String name, int order) throws Exception {
        return new JSONObject().put("siteDomain", domain).put("siteName", name).put("order", order)
                .put("siteLogo", "www.browser.example/static/engine/" + domain + ".png")
                .put("searchUrl", "http://" + domain + "/s?q=%s");
    }

    /**
     * Visits go into ratio and the capture into caption, the fields the favorite store reads.
     */
    private static ItemCover cover(String name, String url, int visits, String capture) {
        ItemCover c = new ItemCover();
        c.setName(name);
        c.setPath(url);
        c.setRatio(visits);
        c.setCaption(capture);
        return c;
    }

    /**
     * The continent goes into count (and into url as "Continent" plus the number), the numeric
     * code into sortOrder, the two-letter name into label and the shown name into description.
     */
    private static SortableItem nation(int continent, int code, String name, String shown) {
        SortableItem n = new SortableItem();
        n.setCount(continent);
        n.setUrl("Continent" + continent);
        n.setSortOrder(code);
        n.setLabel(name);
        n.setDescription(shown);
        n.setPosition(7);
        return n;
    }

    /**
     * The nid goes into title, the text into author, the update time into tags and the URL into
     * footer; created time and type are fixed.
     */
    private static NoteItemBase note(String nid, String text, String utime, String url) {
        NoteItemBase n = new NoteItemBase();
        n.setTitle(nid);
        n.setAuthor(text);
        n.setTags(utime);
        n.setCreatedTime(1700000000000L);
        n.setType(NoteType.SELF_EDIT);
        n.setFooter(url);
        return n;
    }

    /**
     * The uid goes into label and the stored since value into value.
     */
    private static CounterItem since(String uid, String value) {
        CounterItem c = new CounterItem();
        c.setLabel(uid);
        c.setValue(value);
        return c;
    }

    /**
     * List.toString gives a form such as "[B, C]", so an assertion checks both the members and
     * their order.
     */
    private static String names(List list) {
        List<String> out = new ArrayList<String>();
        for (Object o : list) out.add(((ItemCover) o).getName());
        return out.toString();
    }

    private static String titles(List list) {
        List<String> out = new ArrayList<String>();
        for (Object o : list) out.add(((ContentInfo) o).getTitle());
        return out.toString();
    }

    private static String nids(List list) {
        List<String> out = new ArrayList<String>();
        for (Object o : list) out.add(((NoteItemBase) o).getTitle());
        return out.toString();
    }
}
