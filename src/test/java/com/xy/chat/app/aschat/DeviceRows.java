package com.xy.chat.app.aschat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's content (media store, address book): the rows a test puts under a content uri. */
public class DeviceRows extends ContentProvider {

    private static final Map<Uri, Object[][]> tables = new HashMap<>();

    /** Serves the rows, each a value per column, under the uri (and its authority) from now on. */
    public static void put(Uri uri, String[] columns, Object[]... rows) {
        Robolectric.setupContentProvider(DeviceRows.class, uri.getAuthority());
        Object[][] table = new Object[rows.length + 1][];
        table[0] = columns;
        System.arraycopy(rows, 0, table, 1, rows.length);
        tables.put(uri, table);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Object[][] table = tables.get(uri);
        MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
        for (int i = 1; i < table.length; i++) {
            cursor.addRow(table[i]);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
