/*
 * Stand-in for the class app's settings provider (authority com.mirodor.classmate.eclass), for the
 * tests only (not in the app); tests register it through Robolectric. See README.md.
 * A value put in with insert(content://com.mirodor.classmate.eclass/TYPE/NAME, {value}) is answered
 * by query on the same uri as one row (type, name, value); a uri with no value gets no row.
 */
package classapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassAppSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mirodor.classmate.eclass";

    // "/TYPE/NAME" -> value
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"type", "name", "value"});
        List<String> segments = uri.getPathSegments();
        Object value = values.get(uri.getPath());
        if (value != null) {
            cursor.addRow(new Object[] {segments.get(0), segments.get(1), value});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        values.put(uri.getPath(), contentValues.get("value"));
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
