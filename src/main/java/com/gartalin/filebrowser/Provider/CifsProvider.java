/*
 * Exposes the cifs_points table of CifsListTable through a ContentProvider, at the table URI and
 * at the table URI followed by a numeric id. query, update and delete build their selection
 * through where and whereArgs. A row URI therefore replaces the caller's selection with _id=?
 * bound to its last path segment, while the table URI passes the caller's selection through
 * unchanged. Every entry point checks the URI first and throws IllegalArgumentException for one
 * that matches neither pattern.
 */
package com.gartalin.filebrowser.Provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the share rows of CifsListTable under content://cifs/cifs_points and
 * content://cifs/cifs_points/<_id>.
 */
public class CifsProvider extends ContentProvider {
	private static final String TABLE = "cifs_points";
	private static final int POINTS = 1;
	private static final int POINT_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(Constants.CONTENT_URI.getAuthority(), TABLE, POINTS);
		// The # wildcard matches digits only, so cifs_points/abc is not treated as a row URI and
		// is rejected.
		sMatcher.addURI(Constants.CONTENT_URI.getAuthority(), TABLE + "/#", POINT_ID);
	}

	private CifsListTable mTable;

	@Override
	public boolean onCreate() {
		mTable = new CifsListTable(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mTable.getReadableDatabase().query(TABLE, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table URI accepts inserts; a row URI throws here as well.
		if (match(uri) != POINTS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		// Works on a copy, so adding url does not change the caller's ContentValues.
		ContentValues row = new ContentValues(values);
		// url is NOT NULL, and an editor inserts its row before the url is typed.
		if (!row.containsKey("url"))
			row.put("url", "");
		long id = mTable.getWritableDatabase().insert(TABLE, null, row);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; otherwise the new
		// _id is appended, giving cifs_points/1 for the first row.
		return id < 0 ? null : ContentUris.withAppendedId(Constants.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return mTable.getWritableDatabase().update(TABLE, values,
				where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mTable.getWritableDatabase().delete(TABLE,
				where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		int code = sMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	/** A row's URI selects its _id; the table's URI keeps the caller's selection. */
	private static String where(Uri uri, String selection) {
		return match(uri) == POINT_ID ? Constants._ID + "=?" : selection;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		// For cifs_points/7 the selection becomes _id=? with args {"7"}, and any selection or args
		// sent with a row URI are dropped.
		return match(uri) == POINT_ID ? new String[] { uri.getLastPathSegment() }
				: selectionArgs;
	}
}
