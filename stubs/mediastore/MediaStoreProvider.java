package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's media store provider (authority "media"), which Robolectric lacks.
 * It keeps the rows that insert receives, stores the bytes written through openFile in a file
 * per row, applies update and delete to the row and answers query from the rows. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        fileOf(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    /** Answers the given columns ({@link BaseColumns#_ID} among them) of one row, or of all rows for a collection uri. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, selection arguments and sort order are ignored here, unlike the Android media
        // store, which filters and orders rows by them. Rows come back in insert order.
        List<Long> ids = TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? List.of(ContentUris.parseId(uri)) : new ArrayList<>(rows.keySet());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : ids) {
            ContentValues row = rows.get(id);
            if (row == null) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = BaseColumns._ID.equals(projection[i]) ? id : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) {
            throw new FileNotFoundException("No media entry " + uri);
        }
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode));
    }

    private File fileOf(long id) {
        File folder = new File(getContext().getCacheDir(), "media-store");
        folder.mkdirs();
        return new File(folder, String.valueOf(id));
    }
}
