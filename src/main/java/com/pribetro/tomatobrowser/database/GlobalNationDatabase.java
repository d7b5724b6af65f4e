/*
 * Stores and reads a list of site entries for the global table of the shared file "locale.db". The
 * data goes in through saveUrls, which turns a JSON array into rows inside one transaction. It
 * comes back out through getTopUrls, which gives the first page*count rows by toporder, and
 * through searchUrls, which gives up to five suggestions. clearUrls empties the table. A single
 * instance from getInstance holds one helper, one DbOperator and one SQLiteDatabase handle for
 * every call. Each read or write reopens that handle first, and the query and save methods close
 * the helper when they finish.
 */
package com.pribetro.tomatobrowser.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.ExtendedNoteItem;
import com.pribetro.tomatobrowser.model.item.LocalNoteItem;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.widget.SuggestionType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据库访问类--全球地址
 * 
 */
public class GlobalNationDatabase {

    /**Constant -----> 数据库名称 */
    private final String dbName = "locale.db";
    
    /**Constant -----> 数据库版本 */
    private final int dbVersion = 1;

    /**Object-----> 全球地址访问类对象 */
    private static GlobalNationDatabase instance;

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
    private GlobalNationDatabase(Context context) {
        // The helper is always null here because fields start unset. Opening writable first and
        // falling back to readable lets the instance be built when the file can only be read; if
        // the readable open also throws, the exception leaves getInstance.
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
        // This runs at the start of each call on a writable handle. Every query and save ends with
        // helper.close(), so the handle is fetched again each time, writable when possible and
        // readable otherwise.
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
     * @return 全球地址访问类对象
     */
    public static GlobalNationDatabase getInstance(Context context) {
        // Only the first call's context builds the instance; any context passed on later calls is
        // ignored.
        if (instance == null) {
            instance = new GlobalNationDatabase(context);
        }
        return instance;
    }
    
    /**
     * 访问热门地址
     * @param page 页码
     * @param count 每页数量
     * @return
     */
    public ArrayList getTopUrls(int page,int count) {
        ArrayList list = null;
        // If the last handle was writable, ensureOpen refreshes it. If it is null or read-only, a
        // readable handle is enough for this query. If even that open fails, the method returns
        // null rather than an empty list, so callers must handle both results.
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
        ExtendedNoteItem noteValue = new ExtendedNoteItem();
        // LIMIT is page*count, so rows always start from the first one. For example, page 2 and
        // count 10 gives LIMIT 20, which is rows 1 to 20, not rows 11 to 20. A zero page or count
        // gives LIMIT 0 and an empty list.
        String sqlString = "SELECT * FROM global_nation_url_list order by toporder asc limit "+(page*count)+";";
        Cursor cursor = null;
        try {
            cursor = dbOperator.rawQuery(database, sqlString);
            // A query that matches nothing returns the empty list made above, not null.
            if (cursor == null || cursor.getCount() == 0) {
                return list;
            }
            while (cursor.moveToNext()) {                
                // Columns go into setters with unrelated names: domain into shareUrl, name into
                // iconUrl, suffix into shareText, url into description, country into subtitle,
                // scountry into title, logourl into nickname. Code reading these items must use
                // the same mapping.
                noteValue = new LocalNoteItem();
                noteValue.setShareUrl(cursor.getString(cursor.getColumnIndex("domain")));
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
            // A failure partway through, such as getColumnIndex returning -1 for a missing column,
            // stops the loop, and the rows read so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            // This closes the connection the singleton keeps in the database field, which is why
            // each method reopens it before use.
            helper.close();
        }

        return list;
    }    
    
    /** url地址搜索 */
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
        // The keyword matches as a substring of either url or name. An empty string matches every
        // row, so the first five by toporder come back. Any % or _ typed by the user still acts as
        // a LIKE wildcard.
        String sqlString = "SELECT  * FROM global_nation_url_list where url like '%"+keyword+"%'" +
                " or name like '%"+keyword+"%' ORDER BY toporder ASC LIMIT 5";
        Cursor cursor = null;
        try {
            cursor = dbOperator.rawQuery(database, sqlString);
            if (cursor == null || cursor.getCount() == 0) {
                return list;
            }
            
    
            while (cursor.moveToNext()) {
                draftValue = new NoteDraft();
                // Each result is tagged SUGGESTED; toporder goes into flags, hot into order and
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

    
    /**
     * 向数据库增加全球地址数据
     * 
     * @param jtArray 全球地址JSON数组
     * @param length 保存的数量
     */
    public void saveUrls(JSONArray jtArray, int length) {
        // Unlike the queries, the fallback here asks for a writable handle. If that fails the
        // method returns with nothing saved and no signal to the caller.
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
                // One array is reused for every row; execSQL binds the values at once, so
                // overwriting it on the next pass does not change rows already inserted.
                Object[] objs = new Object[12];
                for (int i = 0; i < length; i++) {
                    jt = jtArray.getJSONObject(i);
                    // JSONObject.getString throws when a key is missing. That jumps to the catch
                    // below, so that entry and every later one are skipped. The same happens when
                    // length is larger than the array.
                    objs[0] = jt.getString("domain") == null ?"":jt.getString("domain");//domain
                    // isfirst, type, nid, scountry and hot are fixed values for every saved row,
                    // whatever the JSON holds.
                    objs[1] =1;//isfirst
                    objs[2] = jt.has("domainName")&& jt.getString("domainName")!=null ? jt.getString("domainName"):"";//name
                    // getInt also accepts a numeric string, so "3" and 3 both store 3.
                    objs[3] = jt.get("topOrder") ==null ?"":jt.getInt("topOrder");//toporder
                    objs[4] = jt.getString("suffix") ==null ?"":jt.getString("suffix");//suffix
                    objs[5] =1;//type
                    objs[6] = jt.getString("link") ==null ?"":jt.getString("link");//url
                    objs[7] = jt.getString("country") ==null ?"":jt.getString("country");//country
                    objs[8] ="0";//nid
                    objs[9] ="d";//scountry d
                    objs[10]=0;//hot
                    objs[11] = jt.getString("logoUrl") == null ?"":jt.getString("logoUrl");//logourl

                    // Nothing in this method checks for existing rows, so saving the same array
                    // twice stores each entry twice unless clearUrls runs in between.
                    database.execSQL(
                            "insert into global_nation_url_list(domain,isfirst,name,toporder,suffix,type,url,country,nid,scountry,hot,logourl) values(?,?,?,?,?,?,?,?,?,?,?,?)",
                             objs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 出错时保留已插入的数据
            database.setTransactionSuccessful();

        } finally {
            // The transaction was marked successful, so ending it commits every insert that ran
            // before any exception.
            database.endTransaction();
            helper.close();
        }

        return;
    }
    
    /** 清空表 */
    public boolean clearUrls() {
        boolean isOk = false;
        if (database != null && !database.isReadOnly()) {
            ensureOpen();
        } else {
            try {
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                return isOk;
            }
        }
        try {
            // Only an SQLiteException turns into false; other exceptions from clearTable reach the
            // caller. This method does not close the helper.
            dbOperator.clearTable(database,"global_nation_url_list");
            isOk = true;
        } catch (SQLiteException e) {
            isOk = false;
        }
        return isOk;
    }
    
}
