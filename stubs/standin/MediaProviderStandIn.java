// Stand-in for the Android host's MediaProvider (authority "media"), which Robolectric does not
// have; the example and the tests register it. It keeps rows per MediaStore table (the URI's
// path; a trailing number is a row's _id) and answers insert, query, update and delete with
// "COLUMN=?" selections joined by AND, and openFile with a file per row in the cache folder.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are ContentValues in lists keyed by table path; insert stamps each with an _id from one
 * counter shared by all tables, and query, update, delete and openFile find rows through rows(),
 * matching a row URI's _id and each selection term by string equality.
 */
public class MediaProviderStandIn extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas MediaProvider gives a MIME type.
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, nextId);
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // sortOrder is ignored, so rows come back in insertion order, where MediaProvider sorts
        // them.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows(uri, selection, args)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = rows(uri, selection, args);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = rows(uri, selection, args);
        table(uri).removeAll(rows);
        return rows.size();
    }

    /** The file of a row, kept under its _DATA path. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> rows = rows(uri, null, null);
        if (rows.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        ContentValues row = rows.get(0);
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            row.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(),
                    "media_" + row.getAsLong(MediaStore.MediaColumns._ID)).getPath());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    private List<ContentValues> table(Uri uri) {
        String path = uri.getPath();
        if (isRow(uri)) {
            path = path.substring(0, path.lastIndexOf('/'));
        }
        return tables.computeIfAbsent(path, p -> new ArrayList<>());
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private List<ContentValues> rows(Uri uri, String selection, String[] args) {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (isRow(uri)) {
            columns.add(MediaStore.MediaColumns._ID);
            values.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            String[] terms = selection.split("(?i)\\s+AND\\s+");
            for (int i = 0; i < terms.length; i++) {
                columns.add(terms[i].replace("=?", "").trim());
                values.add(args[i]);
            }
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : table(uri)) {
            boolean match = true;
            for (int i = 0; i < columns.size(); i++) {
                match &= values.get(i).equals(row.getAsString(columns.get(i)));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }
}
