package com.pribetro.tomatobrowser.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the download rows and tells observers of DownloadsContract.CONTENT_URI about each change.
 */
public class DownloadProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
                        + " status INTEGER, total_size INTEGER, bytes_so_far INTEGER, _data TEXT, media_type TEXT,"
                        + " user_agent TEXT, visible INTEGER, last_modified_timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), DownloadsContract.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("downloads", null, values);
        getContext().getContentResolver().notifyChange(DownloadsContract.CONTENT_URI, null);
        return Uri.withAppendedPath(DownloadsContract.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("downloads", values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(DownloadsContract.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("downloads", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(DownloadsContract.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.com.pribetro.tomatobrowser.download";
    }
}
