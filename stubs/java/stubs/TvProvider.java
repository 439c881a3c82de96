/*
 * Keeps the TV provider's channel and program tables in memory, serving query and insert and
 * notifying observers after each insert.
 */
package stubs;

/*
 * Stand-in for Android TV's TV provider (authority android.media.tv), a system app that isn't here:
 * the channel, preview_program and watch_next_program tables, held in memory, with query and insert.
 * An insert notifies the observers of its URI. The run and the tests register it through Robolectric.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvProvider extends ContentProvider {

    private static final Map<String, String[]> COLUMNS = new HashMap<>();

    static {
        COLUMNS.put("channel", new String[]{"_id", "package_name", "display_name", "type"});
        COLUMNS.put("preview_program", new String[]{"_id", "channel_id", "title", "poster_art_uri", "intent_uri", "package_name"});
        COLUMNS.put("watch_next_program", new String[]{"_id", "title", "poster_art_uri", "intent_uri", "package_name"});
    }

    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        for (String table : COLUMNS.keySet()) tables.put(table, new ArrayList<>());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored and the whole table comes back, unlike
        // the real provider, which applies them.
        String[] columns = COLUMNS.get(uri.getLastPathSegment());
        if (columns == null) return null;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : tables.get(uri.getLastPathSegment())) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted;
        synchronized (this) {
            List<ContentValues> table = tables.get(uri.getLastPathSegment());
            if (table == null) return null;
            ContentValues row = new ContentValues(values);
            row.put("_id", nextId++);
            table.add(row);
            inserted = ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
