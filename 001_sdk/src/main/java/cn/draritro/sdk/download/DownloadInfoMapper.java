/*
 * Converts between DownloadInfo and download table rows using one fixed set of column names, so a
 * record written by toContentValues reads back field for field through readDownloadInfo.
 */
package cn.draritro.sdk.download;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * DownloadInfo 与 download 表之间的转换
 */
public class DownloadInfoMapper {

	/**
	 * Reads the cursor's current row. getColumnIndexOrThrow throws IllegalArgumentException if any
	 * of the fourteen columns is missing from the query, so the projection must include all of
	 * them.
	 */
	public DownloadInfo readDownloadInfo(Cursor cursor) {
		DownloadInfo info = new DownloadInfo();
		info.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		info.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		info.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		info.file = cursor.getString(cursor.getColumnIndexOrThrow("file"));
		info.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalsize"));
		info.downloadedSize = cursor.getLong(cursor.getColumnIndexOrThrow("downloadedsize"));
		info.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
		info.mode = cursor.getInt(cursor.getColumnIndexOrThrow("mode"));
		info.eTag = cursor.getString(cursor.getColumnIndexOrThrow("eTag"));
		info.image = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
		info.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		info.attach1 = cursor.getString(cursor.getColumnIndexOrThrow("attach1"));
		info.attach2 = cursor.getString(cursor.getColumnIndexOrThrow("attach2"));
		info.attach3 = cursor.getString(cursor.getColumnIndexOrThrow("attach3"));
		return info;
	}

	/**
	 * The id is written too, so an insert keeps the caller's id. The column names must match the
	 * ones read above exactly, for example totalsize and downloadedsize in lower case.
	 */
	public ContentValues toContentValues(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("id", info.id);
		values.put("name", info.name);
		values.put("url", info.url);
		values.put("file", info.file);
		values.put("totalsize", info.totalSize);
		values.put("downloadedsize", info.downloadedSize);
		values.put("state", info.state);
		values.put("mode", info.mode);
		values.put("eTag", info.eTag);
		values.put("image", info.image);
		values.put("type", info.type);
		values.put("attach1", info.attach1);
		values.put("attach2", info.attach2);
		values.put("attach3", info.attach3);
		return values;
	}
}
