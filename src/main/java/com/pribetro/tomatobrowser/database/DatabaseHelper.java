/*
 * Defines the schema of nine tables and builds them through the SQLiteOpenHelper lifecycle.
 * onCreate creates every table, first dropping the note, note-temp and favorite tables when
 * tableExists finds them. onUpgrade drops all nine and calls onCreate again, so an upgrade
 * discards every stored row. FavoriteDao and SearchEngineDao each build a helper with their own
 * file name, so each database file receives all nine tables even though each DAO uses only one.
 */
package com.pribetro.tomatobrowser.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * tomato_note and tomato_note_temp below share their column names, except that the temp table
     * lacks nowt, imgurls, videourls and action.
     */
    private final String tomatoNoteSql = "CREATE TABLE tomato_note('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"nid TEXT,"
            +"note_content TEXT,"
            +"create_time TEXT,"
            +"updatetime TEXT,"
            +"nowt TEXT,"
            +"imgurls TEXT,"
            +"videourls TEXT,"
            +"action INTEGER,"
            +"title TEXT,"
            +"url TEXT,"
            +"userId TEXT,"
            +"type INTEGER)";
    private final String tomatoNoteTempSql = "CREATE TABLE tomato_note_temp('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"nid TEXT,"
            +"note_content TEXT,"
            +"create_time TEXT,"
            +"title TEXT,"
            +"updatetime TEXT,"
            +"url TEXT,"
            +"userId TEXT,"
            +"type INTEGER)";
    private final String globalNationUrlListSql = "CREATE TABLE global_nation_url_list('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"domain TEXT,"
            +"isfirst INTEGER,"
            +"hot INTEGER,"
            +"name TEXT,"
            +"nid TEXT,"
            +"scountry TEXT,"
            +"country TEXT,"
            +"toporder INTEGER,"
            +"suffix TEXT,"
            +"type INTEGER,"
            +"logourl TEXT,"
            +"url TEXT)";
    private final String localeNationUrlListSql = "CREATE TABLE locale_nation_url_list('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"domain TEXT,"
            +"nid TEXT,"
            +"isfirst INTEGER,"
            +"hot INTEGER,"
            +"name TEXT,"
            +"scountry TEXT,"
            +"country TEXT,"
            +"toporder INTEGER,"
            +"suffix TEXT,"
            +"logourl TEXT,"
            +"type INTEGER,"
            +"url TEXT)";
    private final String searchHistoryListSql= "CREATE TABLE tomato_search_history_list('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"keyword TEXT,"
            +"locale TEXT,hot INTEGER)";
    /**
     * FavoriteDao writes title, url, visits, date, bookmark, favicon, capturepath, type and pid,
     * and never sets created; date and created are declared LONG, which SQLite gives numeric
     * affinity, and favicon holds PNG bytes.
     */
    private final String favoriteSql = "CREATE TABLE tomato_favorite('id' INTEGER PRIMARY KEY NOT NULL ,"                   
            + "title TEXT, "
            + "url TEXT, "
            + "visits INTEGER, "
            + "date LONG, "
            + "created LONG, "
            + "bookmark INTEGER, "
            + "favicon BLOB DEFAULT NULL,"
            + "capturepath TEXT ,"
            + "type INTEGER, "
            + "pid INTEGER )";        

    /**
     * SearchEngineDao matches rows by area, alone or together with siteDomain, and sorts them by
     * orderSite; selected holds 1 or 0.
     */
    private final String searchEngineConfigSql = "CREATE TABLE tomato_search_engine_config('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"area TEXT,"
            +"siteDomain TEXT,"
            +"faviconUrl TEXT,"
            +"site_local_icon INTEGER,"
            +"siteName TEXT,"
            +"orderSite INTEGER,"
            +"selected INTEGER,"
            +"url TEXT)";
    private final String sinceConfigSql = "CREATE TABLE tomato_since_config('id' INTEGER PRIMARY KEY  NOT NULL ,"
            +"uid TEXT,"
            +"sinced TEXT)";
    private final String nationSettingListSql = "CREATE TABLE tomato_nation_setting_list('id' INTEGER PRIMARY KEY  NOT NULL ,"                   
            + "continentCode INTEGER,"
            + "continentName TEXT,"
            + "nametionCode INTEGER,"
            + "nationName TEXT,"
            + "nationShowName TEXT,"
            + "iconResId INTEGER)";

    /**
     * Passes a null cursor factory, so queries return the platform's default cursors.
     */
    public DatabaseHelper(Context context, String name,  int version) {
        this(context, name, null, version);
    }
    /**
     * SQLiteOpenHelper creates or upgrades the file only when a database is first requested, not
     * in this constructor.
     */
    public DatabaseHelper(Context context, String name,SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory,version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping these three tables first lets their CREATE statements below run even when a
        // table of that name is already in the file.
        if(tableExists(db, "tomato_note")){
            db.execSQL("drop table if exists tomato_note");
        }
        if(tableExists(db, "tomato_note_temp")){
            db.execSQL("drop table if exists tomato_note_temp");
        }
        if(tableExists(db, "tomato_favorite")){
            db.execSQL("drop table if exists tomato_favorite");
        }
        
        db.execSQL(tomatoNoteSql);
        db.execSQL(tomatoNoteTempSql);
        db.execSQL(favoriteSql);
        db.execSQL(globalNationUrlListSql);
        db.execSQL(localeNationUrlListSql);
        db.execSQL(searchHistoryListSql);
        db.execSQL(searchEngineConfigSql);
        db.execSQL(sinceConfigSql);
        db.execSQL(nationSettingListSql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before onCreate so its CREATE statements don't collide with
        // existing tables; favourites, engines and all other rows are lost.
        if(oldVersion < newVersion){
            db.execSQL("drop table if exists tomato_note");
            db.execSQL("drop table if exists tomato_note_temp");
            db.execSQL("drop table if exists tomato_favorite");
            db.execSQL("drop table if exists global_nation_url_list");
            db.execSQL("drop table if exists locale_nation_url_list");
            db.execSQL("drop table if exists tomato_search_history_list");
            db.execSQL("drop table if exists tomato_search_engine_config");
            db.execSQL("drop table if exists tomato_since_config");
            db.execSQL("drop table if exists tomato_nation_setting_list");
            onCreate(db);
        }
    }
    /**
     * 检查表是否存在
     * @param tableName
     * @return
     */
    public boolean tableExists(SQLiteDatabase database, String tableName ){ 
        // Counts sqlite_master entries of type table with the trimmed name, so "tomato_note "
        // matches tomato_note; a null name, a failed query or a count of 0 all yield false.
        boolean result = false;
        if(tableName == null)
            return false;
        Cursor c = null;
        try{
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            c = database.rawQuery(sql, new String[]{tableName.trim()});
            // count(*) without grouping returns exactly one row, so the loop reads it once and
            // break ends it.
            while (c.moveToNext()) {
                int tableCount = c.getInt(0);
                if (tableCount > 0) {
                    result= true;
                }
                break;
            }
        }catch(Exception e){
                          return result;
        }finally{
            if(c != null)
                c.close();
        }
        return result; 
    }
}
