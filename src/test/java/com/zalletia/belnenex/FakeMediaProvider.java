/*
 * Lets a test plant rows for a content uri in a static map and serves them back from query as a
 * MatrixCursor. add builds one row from alternating key and value arguments. query chooses the
 * columns, then copies each planted row's values in that column order. Rows stay in the shared map
 * until a test clears it, and the write methods change nothing.
 */
package com.zalletia.belnenex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the MediaStore provider ("media"): answers a query with the rows a test put
 * for that uri, in the columns asked for.
 */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Keyed by uri; each list keeps its rows in the order they were added, and each LinkedHashMap
     * row keeps its keys in the order add received them.
     */
    public static final Map<Uri, List<Map<String, Object>>> ROWS = new HashMap<>();

    /**
     * Arguments alternate key and value: add(uri, "_data", "/a.jpg", "title", "a") adds one row of
     * two columns, and every key must be a String.
     */
    public static void add(Uri uri, Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ROWS.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<Map<String, Object>> rows = ROWS.getOrDefault(uri, new ArrayList<>());
        // With no projection, the columns are the first planted row's keys; with no rows at all, a
        // single "_data" column, so the cursor is still valid and simply empty.
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[]{"_data"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A column that the row lacks becomes null in the cursor rather than an error.
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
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
