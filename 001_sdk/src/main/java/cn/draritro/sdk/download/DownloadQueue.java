/*
 * Keeps an in-memory list of FileDownloader tasks backed by the download table. The constructor
 * loads every saved row as a task, rewriting states 0, 1 and 2 to 5 in memory only. queueDownload
 * stores a new task's info before adding it, except for mode 2 tasks, which live only in the list.
 * updateDownloadInfo rewrites an existing row matched by url and file and never inserts.
 */
package cn.draritro.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.draritro.sdk.database.DownloadDbHelper;
import cn.draritro.sdk.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue {
	private DownloadManager downloadManager;
	private SQLiteDatabase database;
	/**
	 * Not synchronized, and getTasks hands out this same list.
	 */
	private List<FileDownloader> tasks = new ArrayList<FileDownloader>();
	public DownloadQueue(Context context ,DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
		database = new DownloadDbHelper(context).getWritableDatabase();
		// Loading in the constructor means getTasks returns the saved tasks right away.
		loadTasks(context);
	}

	private void loadTasks(Context context){
		if(database==null){
			return ;
		}
		Cursor cursor = database.query(
				"download", 
				null, 
				null , 
				null, null, null, null);
		if(cursor.moveToFirst()){
			while(!cursor.isAfterLast()){
				FileDownloader task = new FileDownloader(context, downloadManager, new DownloadInfoMapper().readDownloadInfo(cursor));
				// The new state 5 is not written back, so the row keeps its old state until
				// updateDownloadInfo stores it.
				switch (task.getState()) {
					case 0:
					case 1:
					case 2:
						task.state = 5;
						break;
	
					default:
						break;
				}
				tasks.add(task);
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	
	public boolean queueDownload(FileDownloader task){
		DebugLog.logObject("queueDownload-------------");
		// Mode 2 tasks are never saved, so they are not reloaded on the next start and
		// updateDownloadInfo finds no row for them.
		if(task.getMode()==2){
			tasks.add(task);
			return true;
		}
		if(saveDownloadInfo(task.getInfo())){
			tasks.add(task);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns true only after an insert. If a row with the same url and file already exists, it is
	 * updated and false comes back. So queuing the same url and file twice updates the row and
	 * leaves one task in the list.
	 */
	private boolean saveDownloadInfo(DownloadInfo info) {
		DebugLog.logObject("add to library -> " + info);
		if (database == null) {
			return false;
		}
		ContentValues values = new DownloadInfoMapper().toContentValues(info);
		String where = "url=? and file=? ";
		String[] whereArgs = { info.url, info.file };
		long row_count = database.update("download", values, where, whereArgs);
		DebugLog.logObject("update row_count -> " + row_count);
		if (row_count == 0) {
			long row_id = database.insert("download", null, values);
			DebugLog.logObject("insert return row_id -> " + row_id);
			return row_id != -1;
		}

		return false;
	}
	
	/**
	 * Returns false when no row matches, for example for a mode 2 task.
	 */
	protected boolean updateDownloadInfo(DownloadInfo info) {
		if (database == null) {
			return false;
		}
		ContentValues values = new DownloadInfoMapper().toContentValues(info);
		String where = "url=? and file=? ";
		String[] whereArgs = { info.url, info.file };
		long row_count = database.update("download", values, where, whereArgs);
		if(row_count<1){
			return false;
		}
		return true;
	}

	public List<FileDownloader> getTasks(){
		return tasks;
	}

}
