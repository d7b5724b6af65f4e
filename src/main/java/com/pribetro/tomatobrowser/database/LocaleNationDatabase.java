/*
 * Stores and reads a list of site entries for the local table of "locale.db", the same file the
 * global list uses. saveUrls writes a JSON array as rows in one transaction. getTopUrls returns
 * the first page*count rows by toporder as RemoteNoteItem objects, searchUrls returns up to five
 * matches on url or name, and clearUrls empties the table. One shared instance from getInstance
 * keeps a single helper, DbOperator and database handle. Each method reopens the handle before
 * use, and the save and query methods close the helper afterwards.
 */
package com.pribetro.tomatobrowser.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.model.item.RemoteNoteItem;
import com.pribetro.tomatobrowser.widget.SuggestionType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据库访问类--本地地址
 * 
 */
public class LocaleNationDatabase {

    /**Constant -----> 数据库名称 */
    private final String dbName = "locale.db";
    
    /**Constant -----> 数据库版本 */
    private final int dbVersion = 1;

    /**Object-----> 本地地址访问类对象 */
    private static LocaleNationDatabase instance;

    /**Object-----> Context */
    Context context;
    
    /**Object-----> 数据库管理类 */
    DatabaseHelper helper;
    
    /**Object-----> 数据库访问操作类 */
    DbOperator dbOperator;
    
    // 定义打开数据库对象
    private SQLiteDatabase database = null;

    /**
     * 私有构造函数
     * 
     * @param context
     */
    private LocaleNationDatabase(Context context) {
        // The helper is always null at this point. A readable handle is the fallback when the file
        // cannot be opened for writing; if that also fails, the SQLiteException leaves
        // getInstance.
        if (helper == null) {
            helper = new DatabaseHelper(context, dbName, dbVersion);
        }
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = helper.getReadableDatabase();
        }
        dbOperator = new DbOperator();
    }

    /**
     * 打开数据库
     */
    private void ensureOpen() {
        // The save and query methods end with helper.close(), so each call asks the helper for a
        // fresh handle, writable when possible and readable otherwise.
        if (helper == null) {
            helper = new DatabaseHelper(context, dbName, dbVersion);
        }
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = helper.getReadableDatabase();
        }
        if (dbOperator == null)
            dbOperator = new DbOperator();
    }

    /**
     * 数据库访问类单例
     * 
     * @param context
     * @return 本地地址访问类对象
     */
    public static LocaleNationDatabase getInstance(Context context) {
        // Only the context of the first call is used; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new LocaleNationDatabase(context);
        }
        return instance;
    }
    
    
    /**
     * 向数据库增加本地地址数据
     * 
     * @param jtArray 本地地址JSON数组
     * @param length 保存的数量
     */
    public void saveUrls(JSONArray jtArray, int length) {
        // If the last handle was writable, ensureOpen refreshes it; otherwise a writable handle is
        // requested. If that fails the method returns with nothing written and no sign to the
        // caller.
        if (database != null && !database.isReadOnly()) {
            ensureOpen();
        } else {
            try {
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                return ;
            }
        }
        database.beginTransaction();
        try {
            try {
                JSONObject jt;
                // The same array is rebound for each row; execSQL uses the values at once, so
                // reusing it is fine.
                Object[] objs = new Object[12];
                for (int i = 0; i < length; i++) {
                    jt = jtArray.getJSONObject(i);
                    // getString throws when a key is missing, so the outer catch ends the loop.
                    // Entries before the bad one are kept and those after it are not. A length
                    // larger than the array stops the loop the same way.
                    objs[0] = jt.getString("domain") == null ?"":jt.getString("domain");//domain
                    // isfirst, type, nid, scountry and hot get fixed values on every row, not
                    // values from the JSON.
                    objs[1] =1;//isfirst
                    objs[2] = jt.has("domainName")&& jt.getString("domainName")!=null ? jt.getString("domainName"):"";//name
                    // getInt turns a numeric string such as "7" into 7 before binding.
                    objs[3] = jt.get("topOrder") ==null ?"":jt.getInt("topOrder");//toporder
                    objs[4] = jt.getString("suffix") ==null ?"":jt.getString("suffix");//suffix
                    objs[5] =1;//type
                    objs[6] = jt.getString("link") ==null ?"":jt.getString("link");//url
                    objs[7] = jt.getString("country") ==null ?"":jt.getString("country");//country
                    objs[8] ="0";//nid
                    objs[9] ="d";//scountry
                    objs[10]=0;//hot
                    objs[11] = jt.getString("logoUrl") == null ?"":jt.getString("logoUrl");//logourl

                    // No check for existing rows is made here, so saving twice without clearUrls
                    // in between stores each entry twice unless the table rejects it.
                    database.execSQL(
                            "insert into locale_nation_url_list(domain,isfirst,name,toporder,suffix,type,url,country,nid,scountry,hot,logourl) values(?,?,?,?,?,?,?,?,?,?,?,?)",
                             objs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 出错时保留已插入的数据
            database.setTransactionSuccessful();

        } finally {
            // Because the transaction was marked successful, this commits every insert that ran
            // before any exception.
            database.endTransaction();
            helper.close();
        }

        return;
    }
    
    /**
     * 获取本地地址列表
     * @param page 页码
     * @param count 每页数量
     * @return
     */
    public ArrayList getTopUrls(int page,int count) {
        ArrayList list = null;
        // A writable handle from before is refreshed through ensureOpen; otherwise a readable one
        // is enough to query. If that open fails the result is null, not an empty list.
        if (database != null && !database.isReadOnly()) {
            ensureOpen();
        } else {
            try {
                database = helper.getReadableDatabase();
            } catch (SQLiteException e) {
                return list;
            }
        }
        list = new ArrayList();
        RemoteNoteItem noteValue = new RemoteNoteItem();
        // The limit is page*count counted from the first row. With page 3 and count 5 it is LIMIT
        // 15, rows 1 to 15, and a zero page or count yields no rows.
        String sqlString = "SELECT * FROM locale_nation_url_list order by toporder asc limit "+(page*count)+";";
        Cursor cursor = null;
        try {
            cursor = dbOperator.rawQuery(database, sqlString);
            // When no row matches, the empty list is returned, not null.
            if (cursor == null || cursor.getCount() == 0) {
                return list;
            }
            while (cursor.moveToNext()) {                
                noteValue = new RemoteNoteItem();
                // 设置分享URL
                noteValue.setShareUrl(cursor.getString(cursor.getColumnIndex("domain")));
                // Column names do not match the setters: isfirst goes into likeCount, name into
                // iconUrl, url into description, country into subtitle, scountry into title and
                // logourl into nickname.
                noteValue.setLikeCount(cursor.getInt(cursor.getColumnIndex("isfirst")));
                noteValue.setIconUrl(cursor.getString(cursor.getColumnIndex("name")));
                noteValue.setShareText(cursor.getString(cursor.getColumnIndex("suffix")));
                noteValue.setPriority(cursor.getInt(cursor.getColumnIndex("toporder")));
                noteValue.setCommentCount(cursor.getInt(cursor.getColumnIndex("type")));
                noteValue.setDescription(cursor.getString(cursor.getColumnIndex("url")));
                noteValue.setFooter(cursor.getString((cursor.getColumnIndex("nid"))));
                noteValue.setStatus(cursor.getInt(cursor.getColumnIndex("hot")));
                
                noteValue.setSubtitle(cursor.getString(cursor.getColumnIndex("country")));
                noteValue.setTitle(cursor.getString(cursor.getColumnIndex("scountry")));
                
                noteValue.setNickname(cursor.getString(cursor.getColumnIndex("logourl")));
                
                list.add(noteValue);
            }
        } catch (Exception e) {
            // If a column is missing, getColumnIndex gives -1 and the read throws. The loop stops
            // there and the items read so far are returned.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            // This closes the connection held in the database field; the next call reopens it.
            helper.close();
        }

        return list;
    }
    
    /**
     * url地址搜索提示
     * @param searchString
     * @return
     */
    public ArrayList searchUrls(String searchString) {
        ArrayList list = null;
        // A null search string returns null, not an empty list.
        if (searchString == null) {
            return list;
        }

        if (database != null && !database.isReadOnly()) {
            ensureOpen();
        } else {
            try {
                database = helper.getReadableDatabase();
            } catch (SQLiteException e) {
                return list;
            }
        }
        list = new ArrayList();
        NoteDraft draftValue = new NoteDraft();
        // 转义单引号，防止SQL注入
        String keyword = searchString.replace("'", "''");
        // The keyword is matched as a substring of url or of name. An empty string matches every
        // row, so the first five by toporder are returned. Any % or _ in the input still acts as a
        // LIKE wildcard.
        String sqlString = "SELECT  * FROM locale_nation_url_list where url like '%"+keyword+"%'" +
                " or name like '%"+keyword+"%' ORDER BY toporder ASC LIMIT 5";
        Cursor cursor = null;
        try {
            cursor = dbOperator.rawQuery(database, sqlString);
            if (cursor == null || cursor.getCount() == 0) {
                return list;
            }
            
    
            while (cursor.moveToNext()) {
                draftValue = new NoteDraft();
                // Every result is tagged SUGGESTED; toporder goes into flags, hot into order and
                // url into label.
                draftValue.setPanel(SuggestionType.SUGGESTED);
                draftValue.setName(cursor.getString(cursor.getColumnIndex("name")));
                draftValue.setFlags(cursor.getInt(cursor.getColumnIndex("toporder")));
                draftValue.setOrder(cursor.getInt(cursor.getColumnIndex("hot")));
                draftValue.setLabel(cursor.getString(cursor.getColumnIndex("url")));
                
                list.add(draftValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            helper.close();
        }

      

        return list;
    }
    
    /** 清空表 */
    public boolean clearUrls() {
        boolean isOk = false;
        if (database != null && !database.isReadOnly()) {
            ensureOpen();
        } else {
            // Emptying the table needs a writable handle; false is returned if one cannot be
            // opened.
            try {
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                return isOk;
            }
        }
        try {
            // Only an SQLiteException becomes false; any other exception reaches the caller. The
            // helper is left open here.
            dbOperator.clearTable(database,"locale_nation_url_list");
            isOk = true;
        } catch (SQLiteException e) {
            isOk = false;
        }
        return isOk;
    }
    
}
