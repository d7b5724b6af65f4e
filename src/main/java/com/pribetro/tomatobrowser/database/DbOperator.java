package com.pribetro.tomatobrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Thin helpers over SQLiteDatabase. The insert, update and delete helpers return -1 instead of
 * writing when the handle is null or read-only.
 */
public class DbOperator {
	
	private final String noteTableSql = "CREATE TABLE tomato_note('id' INTEGER PRIMARY KEY  NOT NULL ,"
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
	
	/**
	 * Returns the new row id, or -1 when db is null, read-only, or the insert throws. The
	 * exception is swallowed.
	 */
	public long insert(SQLiteDatabase db, String tableName, ContentValues values) {
		long nid = -1;
		try {
			if(db != null && !db.isReadOnly()){
				nid = db.insert(tableName, null, values);
			}
		} catch (Exception e) {
		}
		return nid;
	}
	
	/**
	 * 根据sql语句来查询数据的游标
	 * @param db
	 * @param sql
	 * @return
	 */
    public Cursor rawQuery(SQLiteDatabase db,String sql){
        return db.rawQuery(sql, null);
    }
    
    /**
     * 判断表中是否存在主键字段值为<code>primaryKeyValue</code>的数据<br>
     * @param db
     * @param tableName
     * @param primaryKey
     * @param primaryKeyValue
     * @return
     */
    public boolean exists(SQLiteDatabase db, String tableName, String primaryKey, Object primaryKeyValue){
    	// The value is bound as its String.valueOf text, so a null value becomes "null".
    	String cols[] = {primaryKey};
    	String selection = primaryKey + "=?";
		Cursor cursor = queryWithArgs(db, tableName, cols, selection, toStringArgs(primaryKeyValue));    	
    	// Any matching row counts, so duplicate key values also report true.
    	int count = cursor.getCount();
    	cursor.close();
    	if(count > 0){
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * 当表中不存在主键字段中值为<code>primaryKeyValue</code>的数据时, 向数据库中插入数据<br>
     * 当表中存在主键字段中值为<code>primaryKeyValue</code>的数据时, 更新数据库中该条数据
     * @param db
     * @param tableName
     * @param primaryKey
     * @param primaryKeyValue
     * @param values
     * @return
     */
    public long insertOrUpdate(SQLiteDatabase db,
    		String tableName, ContentValues values, String primaryKey, Object primaryKeyValue){
    	long nid = -1;
    	// The existence check and the write are separate statements. Callers that need them atomic
    	// must wrap this in a transaction.
    	boolean isExist = exists(db, tableName, primaryKey, primaryKeyValue);
    	String uselection = primaryKey + "=?";    	
    	if(isExist){
    		// This changes the caller's ContentValues. The update path returns the count of
    		// updated rows, the insert path returns the new row id, and both return -1 on failure.
    		values.remove(primaryKey);
    		nid = updateWithArgs(db, tableName, values, uselection, toStringArgs(primaryKeyValue));
    	} else {
    		nid = insert(db, tableName, values);
    	}    
    	return nid;
    }
    
    /**
     * 当表中不存在主键字段中值为<code>primaryKeyValue1</code>和<code>primaryKeyValue2</code>的数据时, 向数据库中插入数据<br>
     * 当表中存在主键字段中值为<code>primaryKeyValue1</code>和<code>primaryKeyValue2</code>的数据时, 更新数据
     * @param db
     * @param tableName
     * @param primaryKey1
     * @param primaryKeyValue1
     * @param primaryKey2
     * @param primaryKeyValue2
     * @param values
     * @return
     */
    public long insertOrUpdateByTwoKeys(SQLiteDatabase db,
    		String tableName, ContentValues values, String primaryKey1, Object primaryKeyValue1, 
    		String primaryKey2, Object primaryKeyValue2){
    	long nid = -1;
    	String uselection = primaryKey1 + "=?" + " AND " + primaryKey2 + "=?";
    	String cols[] = {primaryKey1, primaryKey2};
    	Cursor cursor = queryWithArgs(db, tableName, cols, uselection, 
    			toStringArgs(primaryKeyValue1, primaryKeyValue2));
    	boolean isExist = cursor.getCount() > 0;  
    	cursor.close();
    	if(isExist){
    		// Only the first key is removed from values. The second key column is written again on
    		// update.
    		values.remove(primaryKey1);
    		nid = updateWithArgs(db, tableName, values, uselection, toStringArgs(primaryKeyValue1, primaryKeyValue2));
    	} else {
    		nid = insert(db, tableName, values);
    	}    
    	return nid;
    }
    
    /**
     * 删除指定主键的数据
     * @param db
     * @param tableName
     * @param primaryKey
     * @param primaryKeyValue
     * @return
     */
    public int deleteByKey(SQLiteDatabase db, String tableName, String primaryKey, Object primaryKeyValue){
    	String uselection = primaryKey + "=?";
    	return deleteWithArgs(db, tableName, uselection, toStringArgs(primaryKeyValue));
    }

    /**
	 * 将参数中的对象转换为字符串,放入一个数组中,返回<br>
	 * @param objs
	 * @return
	 */
	public String[] toStringArgs(Object... objs) {
		String strArgs[] = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			// A null element becomes "null".
			strArgs[i] = String.valueOf(objs[i]);
		}
		return strArgs;
	}
	/**
	 * 根据参数选择器中的占位符个数，以及传入的字符串，查询数据，不指定排序<br>
	 * @param db
	 * @param tableName 表名
	 * @param cols 列名
	 * @param selection
	 * @param selectionArgs
	 * @return Cursor
	 */
	public Cursor queryWithArgs(SQLiteDatabase db, String tableName,
			String cols[], String selection, String selectionArgs[]) {
		// No ordering. A null selection returns every row.
		return db.query(tableName, cols, selection, selectionArgs, null, null, null);
	}	
	
	/**
	 * 更新表
	 * @param db
	 * @param tableName 表名
	 * @param values 更新的值
	 * @return 
	 */
	public int updateWithArgs(SQLiteDatabase db, String tableName,
			ContentValues values, String selection, String selectionArgs[]){
		// Returns the number of rows changed, 0 when none match, or -1 when the handle is null or
		// read-only.
		int nid = -1;
		if(db != null && !db.isReadOnly()){
			nid = db.update(tableName, values, selection, selectionArgs);
		}
		return nid;
	}

	/**
	 * 删除表中数据
     * @param tableName 表名
     * @param selection 查询表达式
     * @param selectionArgs 查询表达式中占位符对应的值
     * @return
     */
	public int deleteWithArgs(SQLiteDatabase db, String tableName, String selection,
			String[] selectionArgs) {
		int nid = -1;
		if(db != null && !db.isReadOnly()){
			nid = db.delete(tableName, selection, selectionArgs);
		}
		return nid;
	}
	/**
	 * 情况表中数据
	 * @param tableName
	 */
	public void clearTable(SQLiteDatabase database, String tableName){
	    // Deletes every row. Exceptions from either statement reach the caller. The sequence
	    // table only exists once a table uses AUTOINCREMENT.
	    database.delete(tableName, null, null);
	    String clearSql="update sqlite_sequence set seq=0 where name=?"; //清除自增序列，从0开始
	    if(exists(database, "sqlite_master", "name", "sqlite_sequence")){
	        database.execSQL(clearSql, new Object[]{tableName});
	    }
	}
	
}
