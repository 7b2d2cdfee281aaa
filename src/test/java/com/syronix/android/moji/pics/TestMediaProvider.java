/*
 * An in-memory media store for tests. It registers under MediaStore's authority and maps each URI
 * to an SQLite table named by its second path segment. add fills a row the way the scanner would,
 * through the content resolver, so the code under test reads it back with ordinary queries.
 */
package com.syronix.android.moji.pics;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The phone's media store for tests (Robolectric has none that takes rows by file path): the
 * image and video tables of "external", kept in an in-memory database.
 */
public class TestMediaProvider extends ContentProvider {
    /**
     * Both tables share this column set, named after MediaStore's columns, so queries by those
     * names work on either.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
            + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
            + " width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER)";
    /**
     * Set only in onCreate. Each provider instance has its own empty in-memory database.
     */
    private SQLiteDatabase db;

    /**
     * Call before the code under test touches MediaStore URIs. Robolectric then creates a fresh
     * instance, and with it a fresh database.
     */
    public static void install() {
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Registers a file as the phone's media scanner would. */
    public static Uri add(android.content.Context context, Uri table, String path, int width, int height,
                          long durationMs, long modifiedSeconds) {
        // Only path, display name, size, duration and modification time are set; every other
        // column stays null.
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", new java.io.File(path).getName());
        values.put("width", width);
        values.put("height", height);
        values.put("duration", durationMs);
        values.put("date_modified", modifiedSeconds);
        // Returns the table URI with the new row id appended.
        return context.getContentResolver().insert(table, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which gets appended as the id.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
