/*
 * Keeps search engine settings in the tomato_search_engine_config table of tomatosearchengine.db
 * and maps ContentInfo fields onto its columns. One shared instance holds the helper and the
 * current database, and each method opens a connection before using it. saveEngine,
 * getEnginesByArea and insertEngines end with helper.close(), so the next call must reopen.
 * saveEngine upserts one engine, insertEngines bulk-inserts a JSON array in one transaction,
 * clearEngines empties the table and getEnginesByArea reads one area back in orderSite order.
 */
package com.pribetro.tomatobrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.ContentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngineDao{
	private static SearchEngineDao instance = null;
	Context context;
	DatabaseHelper helper;
	DbOperator dbOperator;
	private SQLiteDatabase database = null;
	private final String dbName = "tomatosearchengine.db";
	private final int dbVersion = 1;
	private SearchEngineDao(Context aContext){
		if(helper == null){
			helper = new DatabaseHelper(aContext,dbName, dbVersion);
		}
		try{
			database = helper.getWritableDatabase();
		}catch(SQLiteException e){
			database = helper.getReadableDatabase();
		}
		dbOperator = new DbOperator();
	}
	private void openDatabase(){
		if(helper == null){
			helper = new DatabaseHelper(context, dbName, dbVersion);
		}
		try{
			database = helper.getWritableDatabase();
		}catch(SQLiteException e){
			database = helper.getReadableDatabase();
		}
		if(dbOperator == null){
			dbOperator = new DbOperator();
		}
	}
	/**
	 * Not synchronized; the context given on the first call builds the helper.
	 */
	public static SearchEngineDao getInstance(Context aContext){
		if(instance == null){
			instance = new SearchEngineDao(aContext);
		}
		return instance;
	}
	/**
	 * 保存一条搜索引擎设置信息
	 * @param engine
	 * @return
	 */
	public boolean saveEngine(ContentInfo engine,String domain,String locale){
		// Returns false without writing when engine or its author, which is stored in url, is
		// null, or when no writable database can be obtained.
		boolean flag = false;
		if(engine != null && engine.getAuthor()!=null){
			
			if(database != null && !database.isReadOnly()){
				openDatabase();
			}else{
				try{
					database = helper.getWritableDatabase();
				}catch(SQLiteException e){
					return flag;
				}
			}
			ContentValues value = new ContentValues();
			// Field mapping is url to area, summary to siteDomain, category to faviconUrl, version
			// to site_local_icon, title to siteName, length to orderSite and author to url;
			// getEnginesByArea reverses it.
			value.put("area", engine.getUrl());
			value.put("siteDomain", engine.getSummary());
			value.put("faviconUrl", engine.getCategory());
			value.put("site_local_icon", engine.getVersion());
			value.put("siteName", engine.getTitle());
			value.put("orderSite", engine.getLength());
			value.put("url", engine.getAuthor());
			
			if(engine.getEnabled()){
				value.put("selected", 1);
			}else{
				value.put("selected", 0);
			}
			try{
			    // Matches on area = locale and siteDomain = domain, not on the engine's own
			    // fields; a match updates that row with area removed from the values, otherwise a
			    // new row is inserted.
			    dbOperator.insertOrUpdateByTwoKeys(database, "tomato_search_engine_config", value, "area", locale, "siteDomain", domain);
				flag = true;
			}catch(SQLiteException e){
				return flag;
			}finally{
				helper.close();
			}
		}
		return flag;
	}
	
	public ArrayList getEnginesByArea(String areaName){
		// Returns null for a null area or a failed open, an empty list when no row matches, and a
		// partial list if reading fails midway.
		ArrayList result = null;
		if(areaName != null){
			if(database != null && !database.isReadOnly()){
				openDatabase();
			}else{
				try{
					database = helper.getReadableDatabase();
				}catch(SQLiteException e){
					return result;
				}
			}
			result = new ArrayList();
			ContentInfo engine = new ContentInfo();
			Cursor cursor = null;
			String sql = "SELECT  * FROM tomato_search_engine_config where area=? ORDER BY orderSite ASC";
			try{
				cursor = database.rawQuery(sql, new String[]{areaName});
				if(cursor != null && cursor.getCount()!=0){
					while(cursor.moveToNext()){
						engine = new ContentInfo();
						engine.setUrl(cursor.getString(cursor.getColumnIndex("area")));
						engine.setCategory(cursor.getString(cursor.getColumnIndex("faviconUrl")));
						engine.setVersion(cursor.getInt(cursor.getColumnIndex("site_local_icon")));
						engine.setTitle(cursor.getString(cursor.getColumnIndex("siteName")));
						engine.setLength(cursor.getInt(cursor.getColumnIndex("orderSite")));
						engine.setSummary(cursor.getString(cursor.getColumnIndex("siteDomain")));
						engine.setAuthor(cursor.getString(cursor.getColumnIndex("url")));
						// Only a stored 1 counts as enabled; any other value reads as disabled.
						if(cursor.getInt(cursor.getColumnIndex("selected")) == 1){
							engine.setEnabled(true);
						}else{
							engine.setEnabled(false);
						}
						result.add(engine);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor != null){
					cursor.close();
				}
				helper.close();
			}
		}
		return result;
	}
	public boolean clearEngines(){
		boolean flag = false;
		if(database != null && !database.isReadOnly()){
			openDatabase();
		}else{
			try{
				database = helper.getWritableDatabase();
			}catch(SQLiteException e){
				return flag;
			}
		}
		try{
		     // clearTable deletes every row and resets this table's sqlite_sequence entry when
		     // that sequence table exists; the connection stays open after this call.
		     dbOperator.clearTable(database, "tomato_search_engine_config");
			 flag = true;
		}catch(SQLiteException e){
			return flag;
		}
		return flag;
	}
	public void insertEngines(JSONArray jsonArr,int length,String domain){
		if(database != null && !database.isReadOnly()){
			openDatabase();
		}else{
			try{
				database = helper.getWritableDatabase();
			}catch(SQLiteException e){
				return;
			}
		}
		
		database.beginTransaction();
		try {
			// Only the first length entries are read; if length exceeds the array, getJSONObject
			// throws at the first missing index, so with 5 requested and 3 present, 3 rows are
			// inserted.
			for (int i = 0; i < length; i++) {
				try {
					String sql = "insert into tomato_search_engine_config(area,siteDomain,faviconUrl,site_local_icon,siteName,orderSite,selected,url) values(?,?,?,?,?,?,?,?)";
					JSONObject item = jsonArr.getJSONObject(i);
					// Each row gets area = domain and 0 for site_local_icon and selected; when
					// siteLogo is null the favicon URL is built from siteDomain followed by
					// /favicon.ico.
					database.execSQL(sql, new Object[] { domain, item.getString("siteDomain")==null?"":item.getString("siteDomain"), 
		                    item.getString("siteLogo")==null?""+item.getString("siteDomain")+"/favicon.ico":item.getString("siteLogo"),
		                    0,item.getString("siteName")==null?"":item.getString("siteName"), 
		                    item.get("order")==null?0:item.getInt("order"), 0, item.getString("searchUrl")==null?"":item.getString("searchUrl") });
				} catch (Exception e) {
					// 出错时停止插入，已插入的数据仍然提交
					e.printStackTrace();
					break;
				}
			}
			database.setTransactionSuccessful();// 设置事务标志为成功，当结束事务时就会提交事务
		} finally {
			database.endTransaction();// 事务结束
			helper.close();
		}
	}
}
