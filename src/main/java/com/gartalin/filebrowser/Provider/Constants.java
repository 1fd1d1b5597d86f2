/*
 * Shared content URIs for the cifs_points collection and its row with id 1.
 */
package com.gartalin.filebrowser.Provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public interface Constants extends BaseColumns {
	Uri CONTENT_URI = Uri.parse("content://cifs/cifs_points");
	Uri SET_CONTENT_URI = ContentUris.withAppendedId(CONTENT_URI, 1);
}
