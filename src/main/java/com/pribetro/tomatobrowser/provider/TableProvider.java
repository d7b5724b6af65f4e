/*
 * Lets a subclass expose one SQLite table by passing its file name, table name, create statement,
 * content URI and MIME type. onCreate builds the open helper, whose onCreate runs the create
 * statement the first time the file is opened. Query, insert, update and delete then all go to
 * that one table whatever the request URI's path, reading only its limit parameter.
 */
package com.pribetro.tomatobrowser.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A provider over one table of its own database file. Every change is told to the observers of
 * its content URI; a query URI may carry a "limit" parameter.
 */
public abstract class TableProvider extends ContentProvider {

    private final String database;
    private final String table;
    private final String createSql;
    private final Uri contentUri;
    private final String type;
    private SQLiteOpenHelper helper;

    protected TableProvider(String database, String table, String createSql, Uri contentUri, String type) {
        this.database = database;
        this.table = table;
        this.createSql = createSql;
        this.contentUri = contentUri;
        this.type = type;
    }

    @Override
    public boolean onCreate() {
        // The version stays 1, so onUpgrade is never called.
        helper = new SQLiteOpenHelper(getContext(), database, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createSql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        // A missing limit parameter gives null, which leaves the query unlimited; a URI with
        // limit=20 becomes LIMIT 20.
        Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
        // Ties the cursor to the content URI so the notifyChange calls below reach it.
        c.setNotificationUri(getContext().getContentResolver(), contentUri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(contentUri, null);
        // SQLiteDatabase.insert returns -1 when the row is not inserted, so the returned URI then
        // ends in -1.
        return Uri.withAppendedPath(contentUri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        // Only an update that changed rows notifies, while delete notifies even when nothing
        // matched.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(contentUri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return type;
    }
}
