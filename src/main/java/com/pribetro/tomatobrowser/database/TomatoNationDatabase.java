/*
 * Keeps a table of nations grouped by continent in its own file, "tomatonations.db". saveNations
 * writes SortableItem objects as rows inside one transaction, and getNationsByContinent reads back
 * one continent's rows, ordered by nametionCode, as new SortableItem objects. The two methods use
 * the same mapping between item fields and columns, so an item saved and read again keeps its
 * values. A single instance from getInstance shares one helper, one DbOperator and one database
 * handle. Each method reopens the handle and closes the helper when it finishes.
 */
package com.pribetro.tomatobrowser.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.SortableItem;

import java.util.ArrayList;

/**
 * 数据库访问类
 * 
 */
public class TomatoNationDatabase {

    /**Constant -----> 数据库名称 */
    private final String dbName = "tomatonations.db";
    
    /**Constant -----> 数据库版本 */
    private final int dbVersion = 1;

    /**Object-----> 国家设置访问类对象 */
    private static TomatoNationDatabase instance;

    /**Object-----> Context */
    Context context;
    
    /**Object-----> 数据库管理类 */
    DatabaseHelper helper;
    
    /**Object-----> 数据库访问操作类 */
    DbOperator queryHelper;
    
    /** 数据库实例 */
    private SQLiteDatabase database = null;

    /**
     * 私有构造函数
     * 
     * @param context
     */
    private TomatoNationDatabase(Context context) {
        // The helper is null on construction. A readable handle is used when the file cannot be
        // opened for writing; if both opens fail, the exception leaves getInstance.
        if (helper == null) {
            helper = new DatabaseHelper(context, dbName, dbVersion);
        }
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            // try again by getting a readable database
            database = helper.getReadableDatabase();
        }

        queryHelper = new DbOperator();
    }

    /**
     * 打开数据库
     */
    private void ensureOpen() {
        // Both public methods close the helper when they finish, so the handle is taken from the
        // helper again on each call.
        if (helper == null) {
            helper = new DatabaseHelper(context, dbName, dbVersion);
        }
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = helper.getReadableDatabase();
        }
        if (queryHelper == null)
            queryHelper = new DbOperator();
    }

    /**
     * 数据库访问类单例
     * 
     * @param context
     * @return 国家设置访问类对象
     */
    public static TomatoNationDatabase getInstance(Context context) {
        // The context of the first call builds the only instance; contexts passed later have no
        // effect.
        if (instance == null) {
            instance = new TomatoNationDatabase(context);
        }
        return instance;
    }
    
    /** 通过大洲编码获取大洲下面的国家 */
    public ArrayList getNationsByContinent(int continentCode) {
        ArrayList list = null;
        // A negative code returns null before the database is touched; a code with no rows returns
        // an empty list.
        if (continentCode < 0) {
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
        SortableItem nation = new SortableItem();
        // continentCode is an int, so joining it straight into the SQL can only produce a number
        // in the WHERE clause.
        String sqlString = "SELECT  * FROM tomato_nation_setting_list where continentCode="+continentCode+" ORDER BY nametionCode ASC";
        Cursor cursor = null;
        try {
            cursor = queryHelper.rawQuery(database, sqlString);
            if (cursor == null || cursor.getCount() == 0) {
                return list;
            }
            
    
            while (cursor.moveToNext()) {

                nation = new SortableItem();
                // Fields are paired by position, not by name: continentCode into count,
                // continentName into url, iconResId into position, nationName into label,
                // nametionCode into sortOrder and nationShowName into description. saveNations
                // uses the same pairing.
                nation.setCount(cursor.getInt(cursor.getColumnIndex("continentCode")));
                nation.setUrl(cursor.getString(cursor.getColumnIndex("continentName")));
                nation.setPosition(cursor.getInt(cursor.getColumnIndex("iconResId")));
                nation.setLabel(cursor.getString(cursor.getColumnIndex("nationName")));
                nation.setSortOrder(cursor.getInt(cursor.getColumnIndex("nametionCode")));
                nation.setDescription(cursor.getString(cursor.getColumnIndex("nationShowName")));
                list.add(nation);
            }
        } catch (Exception e) {
            // A failure while reading rows, such as a missing column giving index -1, stops the
            // loop and returns the nations read so far.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            helper.close();
        }

        return list;
    }
    
    /**
     * 保存大洲下面的国家
     * @param list 国家列表
     * @param len 保存的数量
     */
    public void saveNations(ArrayList list, int len) {
        if (database != null && !database.isReadOnly()) {
            ensureOpen();
        } else {
            try {
                // If the last handle is null or read-only, a writable handle is requested. When
                // that fails nothing is saved and the caller gets no signal.
                database = helper.getWritableDatabase();
            } catch (SQLiteException e) {
                return;
            }
        }
        database.beginTransaction();
        try {
            try {
                SortableItem outItem;
                Object[] objs = new Object[6];
                for (int i = 0; i < len; i++) {                
                    // A len larger than the list, a null list, or an element that is not a
                    // SortableItem throws here. That ends the loop in the catch below, keeping the
                    // nations already inserted.
                    outItem  = (SortableItem) list.get(i);
                    objs[0] = outItem.getCount();
                    objs[1] = outItem.getUrl();
                    objs[2] = outItem.getPosition();
                    objs[3] = outItem.getLabel();
                    objs[4] = outItem.getSortOrder();
                    objs[5] = outItem.getDescription();
                   
                    // Rows are only added and never compared with existing ones, so saving the
                    // same nations twice gives duplicate rows for that continent unless the table
                    // rejects them.
                    database.execSQL("insert into tomato_nation_setting_list(continentCode,continentName,iconResId,nationName,nametionCode,nationShowName)" +
                    		" values(?,?,?,?,?,?)", objs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 出错时保留已插入的数据
            database.setTransactionSuccessful();
        } finally {
            // The transaction is always marked successful, so this commits whatever was inserted
            // before any exception.
            database.endTransaction();
            helper.close();
        }

        return;
    }
}
