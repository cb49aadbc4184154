/*
 * Stand-in for the device's MediaStore (part of Android), for the saves that Robolectric's own
 * fake gets wrong: it refuses any video outside DCIM, Movies or Pictures, even in the Downloads
 * collection, which on Android takes files of every type. Each insert is a row with the values it
 * was given and a file at RELATIVE_PATH/DISPLAY_NAME under the external storage; the row's URI
 * opens that file, and queries give the rows of a collection. install() puts it in place of
 * Robolectric's for the running app.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();
    private final List<Uri> collections = new ArrayList<>();

    /** Serves MediaStore's authority from a new, empty stand-in, and gives it. */
    public static MediaStoreStandIn install() {
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String folder = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH) ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_DOWNLOADS;
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        for (int n = 1; taken(file); n++) {
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            int dot = name.lastIndexOf('.');
            file = new File(file.getParentFile(), dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        rows.add(row);
        collections.add(uri);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    private boolean taken(File file) {
        for (ContentValues row : rows) if (file.getAbsolutePath().equals(row.getAsString(MediaStore.MediaColumns.DATA))) return true;
        return false;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(row(uri).getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The rows of the collection (or the one row) the URI names, with the columns asked for. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            Uri item = ContentUris.withAppendedId(collections.get(i), i + 1);
            if (!item.equals(uri) && !collections.get(i).equals(uri)) continue;
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = projection[c].equals(MediaStore.MediaColumns._ID) ? Integer.valueOf(i + 1) : rows.get(i).get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private ContentValues row(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > rows.size()) throw new IllegalArgumentException("No row " + uri);
        return rows.get(id - 1);
    }
}
