/*
 * Opens the cifs_list.db SQLite database at schema version 4, holding one cifs_points table of
 * url, point, name, password, option, mount and mode columns.
 */
package com.gartalin.filebrowser.Provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CifsListTable extends SQLiteOpenHelper {

	public CifsListTable(Context ctx) {
		super(ctx, "cifs_list.db", null, 4);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cifs_points (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,point TEXT,name TEXT,password TEXT,option TEXT,mount INTERGER,mode INTERGER);");
	}

	public void onUpgrade(SQLiteDatabase db, int old_version,
			int new_version) {
		// A version change drops every stored row, so the table is rebuilt empty rather than
		// migrated.
		if (old_version != new_version)
			db.execSQL("DROP TABLE IF EXISTS cifs_points");
		onCreate(db);
	}

}
