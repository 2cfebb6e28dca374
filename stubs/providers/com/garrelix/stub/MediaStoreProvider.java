// Stand-in for the device's media store (authority media): it answers the query that
// Mi_PerfilActivity.getPath makes on the image picked from the gallery with the file path a test
// sets in MediaStoreProvider.path.
// Tests register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.garrelix.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Any query, whatever image URI it names, returns one row whose MediaStore.Images.Media.DATA
 * column is path.
 */
public class MediaStoreProvider extends ContentProvider {
	/** The file the picked image is stored in. */
	public static volatile String path;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { path });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here, while the platform media store accepts inserts of new media rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
