/*
 * Opens the SQLite database "dounload_db" at version 1 and creates the download table that
 * DownloadQueue reads and writes.
 */
package cn.draritro.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadDbHelper extends SQLiteOpenHelper {

	public DownloadDbHelper(Context context) {
		super(context, "dounload_db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Rows have no unique constraint. DownloadQueue treats url and file together as the key
		// when it updates rows.
		db.execSQL("create table if not exists download ( _id integer primary key autoincrement , "
				+ "id integer, "
				+ "name String, "
				+ "url String , "
				+ "file String , "
				+ "totalsize long , "
				+ "downloadedsize long , "
				+ "state integer , "
				+ "mode integer, "
				+ "eTag String,"
				+ "image blob,"
				+ "type int, "
				+ "attach1 String, "
				+ "attach2 String, "
				+ "attach3 String "
				
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("android__log", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// Any version change drops the table, so all saved download records are lost.
		db.execSQL("DROP TABLE IF EXISTS download");
		onCreate(db);
	}
}
