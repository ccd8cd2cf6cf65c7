// Stand-in: the device's MediaStore provider (authority "media"), which Robolectric lacks. It keeps
// the inserted rows in memory and answers a row's type; its queries find nothing and it opens no files.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Rows inserted into the stand-in MediaStore; a row's id is its position plus one. */
public class MediaStoreStandIn extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();

    /** Registers a fresh stand-in for the "media" authority, as a device has one. */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private ContentValues row(Uri uri) {
        long id = ContentUris.parseId(uri);
        return id > 0 && id <= this.rows.size() ? this.rows.get((int) id - 1) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        this.rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, this.rows.size());
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike the device's MediaStore, which updates the
        // matching rows and returns their count.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and returns 0, whereas a device deletes the matching rows.
        return 0;
    }
}
