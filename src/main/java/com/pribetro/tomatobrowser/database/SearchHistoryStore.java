/*
 * Stores search keywords with a use count (hot) and a locale in the tomato_search_history_list
 * table and reads them back as history entries or search suggestions. One shared instance holds
 * the helper, connection and DbOperator; each method first fetches a connection from the helper,
 * and most close it again in a finally block, so that opening step is what lets the next call
 * work. recordSearchKeyword ties the parts together: it checks for the keyword, then either
 * inserts it with hot 1 or looks it up and writes it back with hot raised by one.
 */
package com.pribetro.tomatobrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.LabelEntry;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.widget.SuggestionType;

import java.util.ArrayList;

/**
 * 搜索历史数据库交互类
 *
 */

public class SearchHistoryStore {
    /**
     * A database file separate from the notes database.
     */
    private final String dbName = "locale.db";
    private final int dbVersion = 1;
    private SQLiteDatabase database = null;
    private static SearchHistoryStore Instance;
    Context context;
    DatabaseHelper dbHelper;
    DbOperator dbOperator;

    /**
     * Keeps the context, which ensureDatabase needs if the helper is rebuilt and
     * recordSearchKeyword reads for the country preference.
     */
    private SearchHistoryStore(Context context) {
        this.context = context;
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context, dbName, dbVersion);
        }
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException sle) {
            database = dbHelper.getReadableDatabase();
        }
        dbOperator = new DbOperator();
    }

    private void ensureDatabase() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context, dbName, dbVersion);
        }
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException sle) {
            database = dbHelper.getReadableDatabase();
        }
        if (dbOperator == null) {
            dbOperator = new DbOperator();
        }
    }

    /**
     * The first call's context is kept; later calls return the same store.
     */
    public static SearchHistoryStore getInstance(Context context) {
        if (Instance == null) {
            Instance = new SearchHistoryStore(context);
        }
        return Instance;
    }

    //添加一条搜索历史数据
    public boolean insertSearchHistory(LabelEntry entry) {
        if (entry == null) {
            return false;
        }

        // Either branch fetches the connection anew from the helper, which matters because the
        // previous call may have closed it.
        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            }catch(SQLiteException sle) {
                return false;
            }
        } else {
            ensureDatabase();
        }

        ContentValues values = new ContentValues();
        // hot is the keyword's use count, and locale is the country it was recorded under.
        values.put("hot", entry.getRank());
        values.put("keyword", entry.getKey());
        values.put("locale", entry.getValue());

        try {
            dbOperator.insert(database, "tomato_search_history_list", values);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // The connection is closed after every insert attempt.
            database.close();
        }

        // True is returned once a writable connection was found, whether or not the insert raised
        // an exception, which is only printed.
        return true;
    }

    /**
     * Counts one use of keyword: a new keyword is inserted with hot 1 and the stored country
     * preference as locale, or "global" when that preference is missing or blank; a known keyword
     * has its hot raised by one, so 4 becomes 5. Each step reopens the connection that the step
     * before it closed.
     */
    public boolean recordSearchKeyword(String keyword) {
        LabelEntry entry = new LabelEntry();
        // A null or blank keyword reports not found, so it always takes the insert path.
        boolean hasSearchHistory = hasSearchKeyword(keyword);
        if (!hasSearchHistory) {
            entry.setKey(keyword);
            entry.setRank(1);
            if (PreferenceHelper.getString(Instance.context, "country") != null
                    && PreferenceHelper.getString(Instance.context, "country").trim().length() > 0) {
                entry.setValue(PreferenceHelper.getString(Instance.context, "country"));
            } else {
                entry.setValue("global");
            }
            hasSearchHistory = insertSearchHistory(entry);
        } else {
            ArrayList<LabelEntry> arrayList = querySearchHistory(keyword);
            // The lookup matches substrings with the row of this very keyword first; that row is
            // the one raised. An empty lookup means it failed.
            if (arrayList == null || arrayList.isEmpty()) {
                return false;
            }
            LabelEntry entry_history = arrayList.get(0);
            for (LabelEntry e : arrayList) {
                if (keyword.equals(e.getKey())) {
                    entry_history = e;
                }
            }
            entry_history.setRank(entry_history.getRank() +1);
            // The raised count is written through insertOrUpdate keyed on keyword.
            hasSearchHistory = updateSearchHistory(entry_history);
        }

        return hasSearchHistory;
    }

    //更新一条搜索历史数据
    public boolean updateSearchHistory(LabelEntry entry) {
        // A null key is refused, since it is the update key.
        if (entry == null || entry.getKey() == null) {
            return false;
        }

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            }catch(SQLiteException sle) {
                return false;
            }
        } else {
            ensureDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("hot", entry.getRank());
        values.put("keyword", entry.getKey());
        values.put("locale", entry.getValue());

        try {
            dbOperator.insertOrUpdate(database, "tomato_search_history_list", values, "keyword", entry.getKey());
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            database.close();
        }

        // As with insert, true only means a writable connection was obtained.
        return true;
    }

    //查询搜索历史
    public ArrayList<LabelEntry> querySearchHistory(String keyword) {
        // A null keyword returns null. Otherwise at most 5 rows are returned, each containing the
        // keyword: the keyword's own row first, then highest hot first. Any % or _ in the keyword
        // acts as a wildcard.
        if (keyword == null) {
            return null;
        }

        // The connection check runs the other way round here: a usable connection is refreshed
        // through ensureDatabase, otherwise a readable one is fetched, and a failure gives null.
        if (database != null && !database.isReadOnly()) {
            ensureDatabase();
        } else {
            try {
                database = dbHelper.getReadableDatabase();
            } catch (SQLiteException sle) {
                return null;
            }
        }

        ArrayList<LabelEntry> labels = new ArrayList<LabelEntry>();
        LabelEntry entry = new LabelEntry();
        String query = "SELECT  * FROM "
                + "tomato_search_history_list"
                + " where "
                + "keyword"
                + " like "
                + DatabaseUtils.sqlEscapeString("%" + keyword + "%")
                + " ORDER BY keyword = ? DESC, hot DESC LIMIT 5" ;
        Cursor cursor = null;
        try {
            // The one bound argument fills the ? in ORDER BY, so keyword = ? is 1 for the exact
            // row and 0 for the rest; for "cat" with rows cat (hot 2) and catalog (hot 9), cat
            // comes first, then catalog.
            cursor = database.rawQuery(query, new String[]{keyword});
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    entry = new LabelEntry();
                    entry.setKey(cursor.getString(cursor.getColumnIndex("keyword")));
                    entry.setValue(cursor.getString(cursor.getColumnIndex("locale")));
                    entry.setRank(cursor.getInt(cursor.getColumnIndex("hot")));
                    labels.add(entry);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The connection is closed after reading, so the next call must reopen it.
            database.close();
        }

        return labels;
    }

    /**
     * Runs the query of querySearchHistory, ordered by hot alone, but wraps each row as a
     * search-history suggestion, with hot as its order.
     */
    public ArrayList<NoteDraft> querySearchSuggestions(String keyword) {

        if (keyword == null) {
            return null;
        }
        if (database != null && !database.isReadOnly()) {
            ensureDatabase();
        } else {
            try {
                database = dbHelper.getReadableDatabase();
            } catch (SQLiteException sle) {
                return null;
            }
        }

        ArrayList<NoteDraft> drafts = new ArrayList<NoteDraft>();
        NoteDraft draft = new NoteDraft();
        String query = "SELECT  * FROM "
                + "tomato_search_history_list"
                + " where "
                + "keyword"
                + " like "
                + DatabaseUtils.sqlEscapeString("%" + keyword + "%")
                + " ORDER BY hot DESC LIMIT 5" ;
        Cursor cursor = null;
        try {
            // With no bound arguments the query runs through DbOperator; for "cat" with the rows
            // above, catalog (hot 9) now comes before cat (hot 2).
            cursor = dbOperator.rawQuery(database, query);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    draft = new NoteDraft();
                    // Every suggestion is marked as search history, with the keyword as its hint
                    // and hot as its order.
                    draft.setPanel(SuggestionType.SEARCH_HISTORY);
                    draft.setHint(cursor.getString(cursor.getColumnIndex("keyword")));
                    draft.setOrder(cursor.getInt(cursor.getColumnIndex("hot")));
                    drafts.add(draft);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }

        return drafts;
    }

    /**
     * Removes every row of the history table; only SQLiteException gives false, and the connection
     * is closed either way.
     */
    public boolean clearSearchHistory(){
        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            } catch(SQLiteException sle) {
                return false;
            }
        }else {
            ensureDatabase();
        }

        try {
            dbOperator.clearTable(database, "tomato_search_history_list");
        }catch (SQLiteException sle) {
            return false;
        } finally {
            database.close();
        }

        return true;
    }

    /**
     * Reports whether some row's keyword equals the given one; a null or blank keyword, a
     * connection failure or a query error all give false. It closes the connection, so
     * recordSearchKeyword's next step reopens it.
     */
    private boolean hasSearchKeyword(String keyword) {
        boolean hasKey = false;

        if (keyword == null || keyword.trim().length() <= 0) {
            return false;
        }

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getReadableDatabase();
            }catch(SQLiteException sle) {
                return false;
            }
        }else {
            ensureDatabase();
        }

        try{
            hasKey = dbOperator.exists(database, "tomato_search_history_list", "keyword", keyword);
        }catch(SQLiteException sle){
            return hasKey;
        } finally {
            database.close();
        }

        return hasKey;
    }
}
