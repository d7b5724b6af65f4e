package com.pribetro.tomatobrowser.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pribetro.tomatobrowser.model.item.ItemCover;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages this browser visited, one row per URL with its title, last visit time and visit count.
 */
public class HistoryProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.pribetro.tomatobrowser.history/history");

    public HistoryProvider() {
        super("history.db", "history", "CREATE TABLE history(_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, title TEXT, date INTEGER, visits INTEGER)",
                CONTENT_URI, "vnd.android.cursor.dir/vnd.com.pribetro.tomatobrowser.history");
    }

    /**
     * Records a visit: a new URL gets a row, a known one its title, time and one more visit.
     */
    public static void addVisit(ContentResolver cr, String url, String title) {
        Cursor c = cr.query(CONTENT_URI, new String[]{"visits"}, "url = ?", new String[]{url}, null);
        int visits = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                visits = c.getInt(0);
            }
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", System.currentTimeMillis());
        values.put("visits", visits + 1);
        if (visits > 0) {
            cr.update(CONTENT_URI, values, "url = ?", new String[]{url});
        } else {
            values.put("url", url);
            cr.insert(CONTENT_URI, values);
        }
    }

    /**
     * At most limit visits in sort order; sort null means newest first.
     */
    public static List<ItemCover> queryHistory(ContentResolver cr, String sort, int limit) {
        return queryHistory(cr, sort, limit, null);
    }

    /**
     * Visits whose URL or title contains match (all when match is null), in sort order.
     */
    public static List<ItemCover> queryHistory(ContentResolver cr, String sort, int limit, String match) {
        String selection = null;
        String[] args = null;
        if (match != null) {
            selection = "url LIKE ? OR title LIKE ?";
            args = new String[]{"%" + match + "%", "%" + match + "%"};
        }
        Uri uri = CONTENT_URI.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
        return read(cr.query(uri, null, selection, args, sort == null ? "date DESC" : sort));
    }

    /**
     * Every visit, newest first.
     */
    public static List<ItemCover> queryAllHistory(ContentResolver cr) {
        return read(cr.query(CONTENT_URI, null, null, null, "date DESC"));
    }

    /**
     * Bookmarks are kept by FavoriteDao, not here, so only history can be cleared.
     */
    public static void clearHistory(ContentResolver cr, boolean history, boolean bookmarks) {
        if (history) {
            cr.delete(CONTENT_URI, null, null);
        }
    }

    public static void deleteById(ContentResolver cr, long id) {
        cr.delete(CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
    }

    private static List<ItemCover> read(Cursor c) {
        ArrayList<ItemCover> list = new ArrayList<ItemCover>();
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            ItemCover item = new ItemCover();
            item.setSourceId(c.getLong(c.getColumnIndexOrThrow("_id")));
            item.setPath(c.getString(c.getColumnIndexOrThrow("url")));
            item.setName(c.getString(c.getColumnIndexOrThrow("title")));
            item.setFileSize(c.getLong(c.getColumnIndexOrThrow("date")));
            item.setRatio(c.getInt(c.getColumnIndexOrThrow("visits")));
            list.add(item);
        }
        c.close();
        return list;
    }
}
