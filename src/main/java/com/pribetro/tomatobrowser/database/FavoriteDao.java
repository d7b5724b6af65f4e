/*
 * Stores browser favourites in the tomato_favorite table of tomatonote.db and reads them back as
 * ItemCover objects tagged with an ItemType. One shared instance holds the helper, the DbOperator
 * and the current SQLiteDatabase. Every public method calls openDatabase, runs one DbOperator call
 * and then closes that connection, so a new method must reopen before touching database. Writes go
 * through DbOperator, which skips them and returns -1 when only a read-only connection could be
 * opened.
 */
package com.pribetro.tomatobrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.widget.ItemType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FavoriteDao  {
	private static FavoriteDao instance = null;
	Context context;
	DatabaseHelper helper;
	DbOperator dbOperator;
	private SQLiteDatabase database = null;
	private final String dbName = "tomatonote.db";
	private final int dbVersion = 1;
	private FavoriteDao(Context aContext){
		this.context = aContext;
		if(helper == null){
			helper = new DatabaseHelper(aContext, dbName, dbVersion);
		}
		try{
			database = helper.getWritableDatabase();
		}catch(SQLiteException e){
			database = helper.getReadableDatabase();
		}
		dbOperator = new DbOperator();
	}

	/**
	 * Needed at the start of each public method because the previous call closed database; reuses
	 * the helper and tries a writable connection before a readable one.
	 */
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
	 * Not synchronized; the context passed on the first call is kept by the instance from then on.
	 */
	public static FavoriteDao getInstance(Context context){
		if(instance == null){
			instance = new FavoriteDao(context);
		}
		return instance;
	}

	/**
	 * The bitmap is PNG-encoded, which is lossless so quality 100 has no effect, and stored as the
	 * favicon blob; bookmark is written as 0, so queryFavorites returns these items unselected.
	 */
	public long insertFavorite(ItemCover ic, ItemType type) {
		byte[] iconBytes = null;
		if(ic.getImage()!=null){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ic.getImage().compress(Bitmap.CompressFormat.PNG, 100, bos);
			iconBytes = bos.toByteArray();
		}
		ContentValues cv = new ContentValues();
		cv.put("title", ic.getName());
		cv.put("url", ic.getPath());
		// Column names don't match the values: visits holds the ratio, date holds the file size
		// and pid holds the source id.
		cv.put("visits", ic.getRatio());
		cv.put("date", ic.getFileSize());
		cv.put("bookmark", 0);
		cv.put("favicon",iconBytes);
		cv.put("capturepath",ic.getCaption());
		cv.put("type", type.getCode());
		cv.put("pid", ic.getSourceId());
		openDatabase();
		long nid = dbOperator.insert(database, "tomato_favorite",cv);
		database.close();
		Logger.debug("tomatodev", "insert favorite : "+nid);
		return nid;
	}
	
	public ArrayList queryFavorites(ItemType type,int size){
		ArrayList<ItemCover> list = new ArrayList<ItemCover>();
		openDatabase();
		// A non-null type filters on its code. A null type keeps rows with a non-empty
		// capturepath, and rows where capturepath is NULL are also excluded.
		String strWhere = type==null?"":" where type = "+type.getCode();
		// A size of 0 adds no limit; for type code 2 and size 5 the query ends with "where type =
		// 2 order by type asc , visits desc limit 5".
		String strLimit = "limit "+size;
		String sql = "select * from tomato_favorite"+(type==null?" where capturepath != ''":strWhere)+" order by type asc , visits desc "+(size==0?"":strLimit);
	    Cursor cursor = dbOperator.rawQuery(database, sql);
	    Logger.debug("tomatodev", "query favorite sql: "+sql);
	    if (cursor != null) {
	    	while(cursor.moveToNext()){
	    		int id = cursor.getInt(cursor.getColumnIndex("id"));
	    		String caption = cursor.getString(cursor.getColumnIndex("title"));
	    		String filePath = cursor.getString(cursor.getColumnIndex("url"));
	    		double ratio = cursor.getDouble(cursor.getColumnIndex("visits"));
	    		long fileSize = cursor.getLong(cursor.getColumnIndex("date"));
	    		boolean selected = cursor.getInt(cursor.getColumnIndex("bookmark")) >= 1;
	    		byte[] image = cursor.getBlob(cursor.getColumnIndex("favicon"));
	    		String imagePath = cursor.getString(cursor.getColumnIndex("capturepath"));
	    		int typeCode = cursor.getInt(cursor.getColumnIndex("type"));
	    		int pid = cursor.getInt(cursor.getColumnIndex("pid"));
	        	ItemCover ic = new ItemCover();
	        	// The row id becomes the source id and the stored pid goes into lastModified, so a
	        	// re-read item doesn't carry in sourceId the value it was saved with.
	        	ic.setSourceId(id);
	        	ic.setName(caption);
	        	ic.setPath(filePath);
	        	ic.setSelected(selected);
	        	ic.setImage(image);
	        	ic.setCaption(imagePath);
	        	ic.setFileSize(fileSize);
	        	ic.setRatio(ratio);
	        	ic.setBadge(ItemType.fromCode(typeCode));
	        	ic.setLastModified(pid);
	        	list.add(ic);
	        }
	        cursor.close();
	    }
	    database.close();
		return list;
	}
	
	public void updateFavorite(long nid,String url, String title,String  imgurls){
		// The url match is used only when nid is -1; otherwise the row is chosen by id and the url
		// argument is ignored.
		String uselection = "url = ?"; 
		String[] selectionArgs = new String[]{String.valueOf(url)};
		if(nid != -1){
			uselection = " id = " +  nid;
			selectionArgs = null;
		}
		// An empty title or imgurls leaves that column unchanged; if both are empty, cv is empty
		// and SQLiteDatabase.update throws IllegalArgumentException.
		ContentValues cv = new ContentValues();
		if(!TextUtils.isEmpty(title))
		    cv.put("title", title);
		if(!TextUtils.isEmpty(imgurls))
		    cv.put("capturepath", imgurls);
		openDatabase();
		dbOperator.updateWithArgs(database, "tomato_favorite", cv, uselection, selectionArgs);
		database.close();
	}
	
	public void clearFavoriteCapture(long nid, String favoriteUrl) {
		ContentValues cv = new ContentValues();
		cv.put("url", favoriteUrl);
		// An empty capturepath drops this row from queryFavorites calls with a null type, which
		// keep only non-empty captures.
		cv.put("capturepath", "");
		openDatabase();
		dbOperator.updateWithArgs(database, "tomato_favorite", cv, " id = " +  nid, null);
		database.close();
	}
	
	public void deleteFavoriteById(int id){
		openDatabase();
		dbOperator.deleteWithArgs(database, "tomato_favorite", "id = "+id, null);
		database.close();
	}
	
	public void deleteFavoritesByType(ItemType type) {
		openDatabase();
		dbOperator.deleteWithArgs(database, "tomato_favorite", "type = " + type.getCode(), null);		
		database.close();
	}
}
