package com.gartalin.filebrowser.Provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CifsListTable extends SQLiteOpenHelper {

	public CifsListTable(Context ctx) {
		super(ctx, "cifs_list.db", null, 4);
	}

	public void onCreate(SQLiteDatabase SQLiteDatabase) {
		SQLiteDatabase.execSQL("CREATE TABLE cifs_points (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,point TEXT,name TEXT,password TEXT,option TEXT,mount INTERGER,mode INTERGER);");
	}

	public void onUpgrade(SQLiteDatabase SQLiteDatabase, int old_version,
			int new_version) {
		// Any schema version change drops cifs_points, losing every saved entry; onCreate then
		// rebuilds the table empty.
		if (old_version != new_version)
			SQLiteDatabase.execSQL("DROP TABLE IF EXISTS cifs_points");
		onCreate(SQLiteDatabase);
	}

}
