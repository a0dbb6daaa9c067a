// Stand-in for Android's calendar provider (authority com.android.calendar), which this machine
// lacks: it keeps the calendars and events inserted into it in memory and answers queries from them.
package app.calendar.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CalendarContentProvider extends ContentProvider {
    public final List<ContentValues> calendars = new ArrayList<>();
    public final List<ContentValues> events = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    public List<ContentValues> table(Uri uri) {
        if ("calendars".equals(uri.getLastPathSegment())) {
            return calendars;
        }
        if ("events".equals(uri.getLastPathSegment())) {
            return events;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Selection, selection arguments and sort order are ignored, so every row is returned in
     * insertion order, unlike Android's calendar provider, which filters and sorts.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table(uri)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is deleted or changed and 0 rows are reported, unlike Android's calendar provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
