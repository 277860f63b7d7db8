/*
 * Stores login sessions in the session table of the SQLite database "user_db", with one row per
 * encoded user name. saveSession updates the row whose user name matches and inserts one when none
 * does. It always stamps the current time, so getSession returns the session saved most recently.
 * User name and password pass through CommonUtil.encode on the way in and CommonUtil.decode on the
 * way out.
 */
package cn.draritro.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.draritro.sdk.entry.Session;
import cn.draritro.sdk.util.CommonUtil;

public class SessionStore {

	private static SessionStore instance;
	
	/**
	 * Not synchronized. Only the context of the first call is used; later contexts are ignored.
	 */
	public static SessionStore getInstance(Context context) {
		if(instance==null){
			instance = new SessionStore(context);
		}
		return instance;
	}
	private SQLiteDatabase database;
	
	private SessionStore(Context context) {
		// The database is opened once and stays open for the life of the singleton.
		database = new SessionDbHelper(context).getWritableDatabase();
	}
	
	public Session getSession(){
		// The orderBy text is spliced into the SQL, so the limit clause returns at most the newest
		// row. On an empty table the result is null.
		Cursor cursor = database.query("session", null, null, null, null, null, "last_login_time desc limit 0,1");
		Session session = null;
		if(cursor.moveToFirst()){
			session = readSession(cursor);
		}
		cursor.close();
		return session;
	}
	
	public boolean saveSession(Session session){
		if(session==null||database==null){
			return false;
		}
		// A pending newPassword overwrites password on the caller's object before it is saved.
		if(session.newPassword!=null){
			session.password = session.newPassword;
		}
		long rows = 0;
		ContentValues values = toContentValues(session);
		// The match compares encoded names, since the value comes from toContentValues. The first
		// save of a user updates 0 rows and inserts, and later saves update that row.
		rows = database.update("session", values, "user_name=?", new String[]{values.getAsString("user_name")});
		if(rows<=0){
			rows = database.insert("session", null, values);
		}
		// Insert returns -1 on failure and a row id of 1 or more on success, so greater than 0
		// means the row was written.
		return rows >0;
	}
	
	private Session readSession(Cursor cursor){
		Session session = new Session();
		session.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
		session.userName = CommonUtil.decode(cursor.getString(cursor.getColumnIndex("user_name")));
		session.password = CommonUtil.decode(cursor.getString(cursor.getColumnIndex("password")));
		session.oldId = cursor.getString(cursor.getColumnIndex("old_id"));
		session.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
		session.money = cursor.getInt(cursor.getColumnIndex("money"));
		session.email = cursor.getString(cursor.getColumnIndex("email"));
		session.autoLogin = cursor.getInt(cursor.getColumnIndex("auto_login"));
		session.lastLoginTime = cursor.getLong(cursor.getColumnIndex("last_login_time"));
		return session;
	}
	
	/**
	 * Returns null for a null session, but saveSession has already rejected that case.
	 */
	private ContentValues toContentValues(Session session) {
		if(session==null){
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("user_id", session.userId);
		values.put("user_name", CommonUtil.encode(session.userName));
		values.put("password", CommonUtil.encode(session.password));
		values.put("mobile", session.mobile);
		values.put("money", session.money);
		values.put("old_id", session.oldId);
		values.put("email", session.email);
		values.put("auto_login", session.autoLogin);
		// The session's own lastLoginTime is ignored; every save gets the current time.
		values.put("last_login_time",System.currentTimeMillis());
		return values;
	}
	
	class SessionDbHelper extends SQLiteOpenHelper{

		public SessionDbHelper(Context context) {
			super(context, "user_db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists session ( _id integer primary key autoincrement , "
					+ "mobile"
					+ " String, "
					+ "user_id"
					+ " String, "
					+ "user_name String, "
					+ "old_id String, "
					+ "password String , "
					+ "email String , "
					+ "money integer, "
					+ "auto_login integer, "
					+ "last_login_time long "
					+ ");");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("android__log", "Upgrading database from version " + oldVersion
					 + " to " + newVersion + ", which will destroy all old data");
				// Any version change drops the table, so stored sessions are lost.
				db.execSQL("DROP TABLE IF EXISTS session");
				onCreate(db);
		}
		
		
	}

}
