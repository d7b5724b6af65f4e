/*
 * Keeps browser notes in the tomato_note table of a local SQLite database and turns rows back into
 * NoteItemBase objects. One shared instance, made by getInstance, holds the helper, the current
 * connection and a DbOperator that runs inserts, deletes, existence checks and raw queries. Each
 * public method first gets a connection of the right kind, reopening it through the helper, then
 * writes ContentValues or reads a cursor row by row. Notes carry an action value: addNote stores
 * 1, loadNotePage and searchActionOneNotesByContent read only 1, loadActionTwoNotes reads only 2,
 * and updateNote writes whatever the item's view type holds.
 */
package com.pribetro.tomatobrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;

import java.util.ArrayList;

/**
 * 笔记数据库交互类
 *
 */

public class NoteStore {
    /**
     * Name of the database file and schema version given to DatabaseHelper.
     */
    private final String dbName = "tomatonote.db";
    private final int dbVersion = 1;
    /**
     * Current connection; each method replaces it when it is null or read-only and uses it only
     * after that step.
     */
    private SQLiteDatabase database = null;
    /**
     * Single shared store, built on the first getInstance call and reused after.
     */
    private static NoteStore Instance;
    Context context;
    DatabaseHelper dbHelper;
    DbOperator dbOperator;

    /**
     * Opens the database at once, preferring write access and settling for a read-only connection
     * when SQLiteException says writing is impossible.
     */
    private NoteStore(Context context) {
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

    /**
     * Fetches the connection from the helper again on every call, trying write access before read
     * access, and creates the helper and operator if absent. Methods call it when the stored
     * connection looks usable, so whatever the helper returns now replaces the stored one.
     */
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
     * Creates the shared store lazily; the context of the first call is the one used, and later
     * contexts are ignored.
     */
    public static NoteStore getInstance(Context context) {
        if (Instance == null) {
            Instance = new NoteStore(context);
        }
        return Instance;
    }

    //添加一条笔记数据
    public boolean addNote(NoteItemBase item, String uid) {
        // A note without a type is refused, since its type value is stored below.
        if (item == null || item.getType() == null) {
            return false;
        }

        // A missing or read-only connection is swapped for a writable one; if that fails, nothing
        // is written and false comes back.
        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            }catch(SQLiteException sle) {
                return false;
            }
        } else {
            ensureDatabase();
        }

        // Item fields go to columns by a fixed mapping that every reader below reverses: title to
        // nid, author to note_content, tags to updatetime, source to nowt, footer to url, content
        // to imgurls, thumbnail URL to title and location to videourls.
        ContentValues values = new ContentValues();
        values.put("nid", item.getTitle());
        values.put("note_content", item.getAuthor());
        // Non-string fields are stored as text; a null object becomes the text "null" through
        // String.valueOf, not SQL NULL.
        values.put("create_time", String.valueOf(item.getCreatedTime()));
        values.put("type", String.valueOf(item.getType().getValue()));
        values.put("updatetime", String.valueOf(item.getTags()));
        values.put("nowt", String.valueOf(item.getSource()));
        values.put("url", item.getFooter());
        values.put("userId", uid);
        // New notes get action 1, the value loadNotePage and searchActionOneNotesByContent select.
        values.put("action", 1);
        values.put("imgurls", String.valueOf(item.getContent()));
        values.put("title", String.valueOf(item.getThumbnailUrl()));
        values.put("videourls", String.valueOf(item.getLocation()));

        // An insert failure is printed, and the method returns false.
        try {
            return dbOperator.insert(database, "tomato_note", values) != -1;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    //查询所有action为2的笔记数据
    public ArrayList loadActionTwoNotes(int curNum ) {
        // Read methods ask for a readable connection when the current one is null or read-only; a
        // helper failure returns null rather than an empty list.
        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getReadableDatabase();
            }catch(SQLiteException sle) {
                return null;
            }
        }else {
            ensureDatabase();
        }

        ArrayList items = new ArrayList<NoteItemBase>();
        NoteItemBase item = new NoteItemBase();
        Cursor cursor = null;
        try{
            // Selects every row with action 2, with no user filter and no row limit.
            cursor = dbOperator.rawQuery(database, "SELECT * FROM tomato_note where action=2;");
            // A cursor with no rows leaves the list empty.
            if (cursor != null && cursor.getCount() != 0) {
                while(cursor.moveToNext()){
                    item = new NoteItemBase();
                    item.setAuthor(cursor.getString( cursor.getColumnIndex("note_content")));
                    item.setTitle(cursor.getString( cursor.getColumnIndex("nid")));
                    // create_time and updatetime are parsed as longs; a row whose text isn't a
                    // whole number, including the text "null", throws NumberFormatException,
                    // caught below, so the returned list holds only the rows read before it.
                    item.setCreatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("create_time"))));
                    item.setUpdatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("updatetime"))));
                    // updatetime feeds both the updated time and the tags, matching addNote, which
                    // writes tags into that column.
                    item.setTags(cursor.getString(cursor.getColumnIndex("updatetime")));
                    item.setType(NoteType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
                    item.setSource(cursor.getString(cursor.getColumnIndex("nowt")));
                    item.setFooter(cursor.getString(cursor.getColumnIndex("url")));
                    item.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("title")));
                    item.setContent(cursor.getString(cursor.getColumnIndex("imgurls")));
                    item.setLocation(cursor.getString(cursor.getColumnIndex("videourls")));
                    // The action column comes back as the view type, which updateNote writes back
                    // as action.
                    item.setViewType(cursor.getInt(cursor.getColumnIndex("action")));
                    items.add(item);
                }
            }

        } catch(Exception e) {
            // Any failure is printed, and the list gathered so far is returned.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns the first curNum pages together, not only page curNum: the limit is curNum ×
     * pageSize rows, so curNum 3 with pageSize 10 gives rows 1 to 30 of the user's action-1 notes,
     * highest updatetime first, and curNum 0 gives an empty list.
     */
    public ArrayList loadNotePage(int curNum, int pageSize, String uid){
        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getReadableDatabase();
            }catch(SQLiteException sle) {
                return null;
            }
        }else {
            ensureDatabase();
        }

        ArrayList items = new ArrayList<NoteItemBase>();
        NoteItemBase item = new NoteItemBase();
        Cursor cursor = null;

        // uid is quoted by sqlEscapeString, so quotes inside it can't end the string literal; a
        // null uid becomes the text "null".
        String query = "SELECT * FROM tomato_note where action=1 AND userId = " + DatabaseUtils.sqlEscapeString(String.valueOf(uid))
                +" order by updatetime desc limit "+(curNum * pageSize)+";";
        try{
            cursor = dbOperator.rawQuery(database, query);
            if (cursor != null && cursor.getCount() != 0) {
                while(cursor.moveToNext()){
                    item = new NoteItemBase();
                    item.setAuthor(cursor.getString( cursor.getColumnIndex("note_content")));
                    item.setTitle(cursor.getString( cursor.getColumnIndex("nid")));
                    // Same parsing rule as loadActionTwoNotes: a non-numeric create_time or
                    // updatetime stops the loop with the rows read so far.
                    item.setCreatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("create_time"))));
                    item.setUpdatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("updatetime"))));
                    item.setTags(cursor.getString(cursor.getColumnIndex("updatetime")));
                    item.setType(NoteType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
                    item.setSource(cursor.getString(cursor.getColumnIndex("nowt")));
                    item.setFooter(cursor.getString(cursor.getColumnIndex("url")));
                    item.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("title")));
                    item.setContent(cursor.getString(cursor.getColumnIndex("imgurls")));
                    item.setLocation(cursor.getString(cursor.getColumnIndex("videourls")));
                    item.setViewType(cursor.getInt(cursor.getColumnIndex("action")));
                    items.add(item);
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    //删除笔记
    public boolean deleteNote(String nid) {

        // Write methods need a writable connection; if none can be had, they return false before
        // touching the table.
        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            } catch(SQLiteException sle) {
                return false;
            }
        }else {
            ensureDatabase();
        }

        try{
            // deleteByKey matches on the nid column, which holds the note title (see addNote).
            // Only SQLiteException gives false, so true means no such exception was raised, not
            // that a row was removed.
            dbOperator.deleteByKey(database, "tomato_note", "nid", nid);
        } catch(SQLiteException sle) {
            return false;
        }
        return true;
    }

    //删除笔记
    public boolean deleteNotesByUrl(String url) {

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            } catch(SQLiteException sle) {
                return false;
            }
        }else {
            ensureDatabase();
        }

        try{
            // Matches on url, the column that holds each note's footer.
            dbOperator.deleteByKey(database, "tomato_note", "url", url);
        } catch(SQLiteException sle) {
            return false;
        }
        return true;
    }

    public boolean deleteNotesByContent(String content) {

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            } catch(SQLiteException sle) {
                return false;
            }
        }else {
            ensureDatabase();
        }

        try{
            // note_content holds the note's author field, so this deletes by that value.
            dbOperator.deleteByKey(database, "tomato_note", "note_content", content);
        } catch(SQLiteException sle) {
            return false;
        }
        return true;
    }

    //查询笔记是否存在
    public boolean existsNote(NoteItemBase item) {
        // A note counts as present when some row's nid equals its title.
        if (item == null || item.getTitle() == null) {
            return false;
        }

        boolean hasNote = false;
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
            hasNote = dbOperator.exists(database, "tomato_note", "nid", item.getTitle());
        }catch(SQLiteException sle){
            // A query failure reports the note as absent.
            return hasNote;
        }
        return hasNote;
    }

    //更新笔记
    public boolean updateNote(NoteItemBase item, String uid) {
        if (item == null || item.getTitle() == null) {
            return false;
        }

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getWritableDatabase();
            }catch(SQLiteException sle) {
                return false;
            }
        }else {
            ensureDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("nid", item.getTitle());
        values.put("note_content", item.getAuthor());
        values.put("create_time", String.valueOf(item.getCreatedTime()));
        // item.getType() must not be null here, as its value is read without a check.
        values.put("type", String.valueOf(item.getType().getValue()));
        values.put("updatetime", String.valueOf(item.getTags()));
        values.put("nowt", String.valueOf(item.getSource()));
        values.put("url", item.getFooter());
        values.put("userId", uid);
        // Unlike addNote, action comes from the item's view type, so an update can move a note
        // between the action-1 and action-2 sets.
        values.put("action", item.getViewType());
        values.put("imgurls", String.valueOf(item.getContent()));
        values.put("title", String.valueOf(item.getThumbnailUrl()));
        values.put("videourls", String.valueOf(item.getLocation()));

        try {
            // The row is written through insertOrUpdate keyed on nid equal to the title; only
            // SQLiteException gives false.
            dbOperator.insertOrUpdate(database, "tomato_note", values, "nid", item.getTitle());
        } catch(SQLiteException ex) {
            return false;
        }
        return true;
    }

    /**
     * A null url returns null without touching the database; otherwise the result is every row of
     * the user whose url equals it, with no action filter and no ordering.
     */
    public ArrayList findNotesByUrl(String url, String uid){
        ArrayList items = null;
        if (url == null) {
            return items;
        }

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getReadableDatabase();
            }catch(SQLiteException sle) {
                return null;
            }
        }else {
            ensureDatabase();
        }

        items = new ArrayList<NoteItemBase>();
        NoteItemBase item = new NoteItemBase();
        // Both values are quoted by sqlEscapeString; a null uid becomes the text "null", which
        // never equals a userId that addNote stored as SQL NULL.
        String query = "SELECT  * FROM tomato_note where userId=" + DatabaseUtils.sqlEscapeString(String.valueOf(uid))
                + " and url=" + DatabaseUtils.sqlEscapeString(url);
        Cursor cursor = null;
        try{
            cursor = dbOperator.rawQuery(database, query);
            if (cursor != null && cursor.getCount() != 0) {
                while(cursor.moveToNext()){
                    item = new NoteItemBase();
                    item.setAuthor(cursor.getString(cursor.getColumnIndex("note_content")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("nid")));
                    item.setCreatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("create_time"))));
                    item.setTags(cursor.getString(cursor.getColumnIndex("updatetime")));
                    item.setUpdatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("updatetime"))));
                    item.setType(NoteType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
                    item.setSource(cursor.getString(cursor.getColumnIndex("nowt")));
                    item.setFooter(cursor.getString(cursor.getColumnIndex("url")));
                    item.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("title")));
                    item.setViewType(cursor.getInt(cursor.getColumnIndex("action")));
                    item.setContent(cursor.getString(cursor.getColumnIndex("imgurls")));
                    item.setLocation(cursor.getString(cursor.getColumnIndex("videourls")));
                    items.add(item);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Matches note_content, where the author field is stored, by substring; % and _ in content act
     * as wildcards, so "a_b" also matches "axb", and an empty string matches every note of the
     * user with non-null content. No action filter applies.
     */
    public ArrayList searchNotesByContent(String content, String uid){
        ArrayList items = null;
        if (content == null) {
            return items;
        }

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getReadableDatabase();
            }catch(SQLiteException sle) {
                return null;
            }
        }else {
            ensureDatabase();
        }

        items = new ArrayList<NoteItemBase>();
        NoteItemBase item = new NoteItemBase();
        String query = "SELECT  * FROM tomato_note where userId=" + DatabaseUtils.sqlEscapeString(String.valueOf(uid)) + " and "
                +"note_content like "+DatabaseUtils.sqlEscapeString("%"+content+"%");
        Cursor cursor = null;
        try{
            cursor = dbOperator.rawQuery(database, query);
            if (cursor != null && cursor.getCount() != 0) {
                while(cursor.moveToNext()){
                    item = new NoteItemBase();
                    item.setAuthor(cursor.getString(cursor.getColumnIndex("note_content")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("nid")));
                    item.setCreatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("create_time"))));
                    item.setTags(cursor.getString(cursor.getColumnIndex("updatetime")));
                    item.setUpdatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("updatetime"))));
                    item.setType(NoteType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
                    item.setSource(cursor.getString(cursor.getColumnIndex("nowt")));
                    item.setFooter(cursor.getString(cursor.getColumnIndex("url")));
                    item.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("title")));
                    item.setViewType(cursor.getInt(cursor.getColumnIndex("action")));
                    item.setContent(cursor.getString(cursor.getColumnIndex("imgurls")));
                    item.setLocation(cursor.getString(cursor.getColumnIndex("videourls")));
                    items.add(item);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Same substring search as searchNotesByContent, limited to action 1, the set addNote creates.
     */
    public ArrayList searchActionOneNotesByContent(String content, String uid){
        ArrayList items = null;
        if (content == null) {
            return items;
        }

        if (database == null || (database != null && database.isReadOnly())) {
            try{
                database = dbHelper.getReadableDatabase();
            }catch(SQLiteException sle) {
                return null;
            }
        }else {
            ensureDatabase();
        }

        items = new ArrayList<NoteItemBase>();
        NoteItemBase item = new NoteItemBase();
        String query = "SELECT  * FROM tomato_note where userId=" + DatabaseUtils.sqlEscapeString(String.valueOf(uid)) + " and "
                +"note_content like "+DatabaseUtils.sqlEscapeString("%"+content+"%")+" and action=1";
        Cursor cursor = null;
        try{
            cursor = dbOperator.rawQuery(database, query);
            if (cursor != null && cursor.getCount() != 0) {
                while(cursor.moveToNext()){
                    item = new NoteItemBase();
                    item.setAuthor(cursor.getString(cursor.getColumnIndex("note_content")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("nid")));
                    item.setCreatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("create_time"))));
                    item.setTags(cursor.getString(cursor.getColumnIndex("updatetime")));
                    item.setUpdatedTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("updatetime"))));
                    item.setType(NoteType.fromValue(cursor.getInt(cursor.getColumnIndex("type"))));
                    item.setSource(cursor.getString(cursor.getColumnIndex("nowt")));
                    item.setFooter(cursor.getString(cursor.getColumnIndex("url")));
                    item.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("title")));
                    item.setViewType(cursor.getInt(cursor.getColumnIndex("action")));
                    item.setContent(cursor.getString(cursor.getColumnIndex("imgurls")));
                    item.setLocation(cursor.getString(cursor.getColumnIndex("videourls")));
                    items.add(item);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }
}
