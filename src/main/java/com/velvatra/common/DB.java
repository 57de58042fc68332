/*
 * Keeps the app's local SQLite store: the recycle bin, the safe-box file index, and single-value
 * settings such as password, graphic password, question, answer, error time and error count. One
 * lazily created instance owns the database handle. Its constructor creates the table if absent
 * for every table, so the other methods assume the schema exists. Queries read columns by
 * position, so their indexes follow the CREATE TABLE column order.
 */
package com.velvatra.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class DB {

	private static DB _instance = null;
	private SQLiteDatabase db = null;

	private DB() {

		File dir = new File(ResourceManager.BOX_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String sqlpath = ResourceManager.BOX_PATH + "/" + "filemasterBox.db";
		db = SQLiteDatabase.openOrCreateDatabase(sqlpath, null);
		// When the handle is not open, table creation is skipped; execSql also returns early on a
		// closed handle.
		if (!db.isOpen()) {
			Log.e("DB", "Init sqlite3 failed");
		} else {
			// IF NOT EXISTS makes each statement repeatable, so reopening an existing file leaves
			// its rows intact.
			String sql = "CREATE TABLE IF NOT EXISTS "
					+ "RECYCLEBIN"
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "frompath TEXT,"
					+ "recyclepath TEXT,"
					+ "name TEXT,"
					+ "recycletime LONG)";
			execSql(sql);
			// This column order fixes the cursor indexes 0 to 8 that queryBoxFiles reads. encrypt
			// defaults to 1 when an insert omits it.
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "BOX"
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "path TEXT,"
					+ "parentpath TEXT,"
					+ "name TEXT,"
					+ "filesize double,"
					+ "type INTEGER,"
					+ "encrypt INTEGER DEFAULT 1"
					+ ","
					+ "thumb BLOB,"
					+ "time INTEGER)";
			execSql(sql);
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "QUESTION"
					+ "(question TEXT)";
			execSql(sql);
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "ANSWER"
					+ "(answer TEXT)";
			execSql(sql);
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "PWD"
					+ "(pwd TEXT)";
			execSql(sql);
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "GRAPHPWD"
					+ "(graphpwd TEXT)";
			execSql(sql);
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "ERRTIME"
					+ "(errtime long)";
			execSql(sql);
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "ERRCOUNT"
					+ "(errcount INTEGER)";
			execSql(sql);
		}
	}

	/**
	 * Checks again under the class lock, so concurrent first callers build only one instance.
	 */
	private static synchronized void createDb() {
		if (null == _instance) {
			_instance = new DB();
		}
	}

	public static DB instance() {
		if (null == _instance) {
			createDb();
		}
		return _instance;
	}

	/**
	 * Drops the current reference and builds a new instance, which reopens the database file and
	 * reruns the table creation.
	 */
	public static DB createNew() {
		_instance = null;
		createDb();
		return _instance;
	}

	/**
	 * Does nothing for empty SQL or a missing or closed handle. SQL errors are logged, not thrown,
	 * so callers get no failure signal.
	 */
	private final void execSql(String sql) {
		if (sql == null || sql.length() == 0 || db == null || !db.isOpen()) {
			return;
		}

		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Log.e("DB", e.getMessage());
		}
	}

	// Runs a statement with bound parameters instead of inlined values
	private final void execSql(String sql, Object[] args) {
		if (sql == null || sql.length() == 0 || db == null || !db.isOpen()) {
			return;
		}

		try {
			db.execSQL(sql, args);
		} catch (SQLException e) {
			Log.e("DB", e.getMessage());
		}
	}

	/**
	 * Replaces the list contents with bin rows whose recycled file still exists on disk. Rows
	 * whose file is gone are deleted from the table during the same pass. A null list does
	 * nothing.
	 */
	public void queryRecycleFiles(ArrayList<RecycleFile> files) {

		if (files != null) {
			files.clear();
			String sql = "SELECT * FROM RECYCLEBIN";
			Cursor cur = db.rawQuery(sql, null);
			final int cnt = cur.getCount();
			cur.moveToFirst();
			RecycleFile file;
			for (int i = 0; i < cnt; i++) {
				file = new RecycleFile();
				file.id = cur.getInt(0);
				file.frompath = cur.getString(1);
				file.recyclepath = cur.getString(2);
				file.name = cur.getString(3);
				file.recycletime = (long) cur.getDouble(4);

				File temp = new File(file.recyclepath);
				if (temp.exists()) {
					files.add(file);
				} else {
					this.deleteRecycle(file.id);
				}

				cur.moveToNext();
			}
			cur.close();
		}
	}

	public boolean deleteAllRecycle() {
		String sql = "DELETE FROM RECYCLEBIN";
		execSql(sql);
		return true;
	}

	/**
	 * The caller's recycletime is ignored; the row gets the current time in milliseconds, and id
	 * comes from AUTOINCREMENT.
	 */
	public boolean addRecycle(RecycleFile file) {
		if (file == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("frompath", file.frompath);
		cv.put("recyclepath", file.recyclepath);
		cv.put("name", file.name);
		cv.put("recycletime", System.currentTimeMillis());
		db.insert("RECYCLEBIN", null, cv);
		return true;
	}

	public boolean deleteRecycle(int id) {
		String sql = "DELETE FROM RECYCLEBIN WHERE id=" + id;
		execSql(sql);
		return true;
	}

	public void queryBoxFiles(ArrayList<SafeBoxFile> files, String parentpath) {
		if (files != null) {
			files.clear();
			// A null parent is turned into the empty string and then matched exactly like any
			// other value.
			if (null == parentpath) {
				parentpath = "";
			}
			String sql = "SELECT * FROM BOX WHERE parentpath=?";
			Cursor cur = db.rawQuery(sql, new String[] { parentpath });
			final int cnt = cur.getCount();
			cur.moveToFirst();
			SafeBoxFile file;
			for (int i = 0; i < cnt; i++) {
				file = new SafeBoxFile();
				file.id = cur.getInt(0);
				file.path = cur.getString(1);
				file.parentpath = cur.getString(2);
				file.name = cur.getString(3);
				file.filesize = (long) cur.getDouble(4);
				file.type = cur.getInt(5);
				file.encrypt = cur.getInt(6);
				// A NULL thumb column returns a null blob, so bb.length throws and the catch
				// leaves thumb null. Undecodable bytes also decode to null.
				try {
					byte[] bb = cur.getBlob(7);
					file.thumb = BitmapFactory.decodeByteArray(bb, 0,
							bb.length);
				} catch (Exception e) {
					file.thumb = null;
				}
				file.time = cur.getInt(8);
				files.add(file);
				cur.moveToNext();
			}
			cur.close();
		}
	}

	public boolean addBox(SafeBoxFile file) {
		if (file == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("path", file.path);
		cv.put("parentpath", file.parentpath);
		cv.put("name", file.name);
		// filesize is stored as a double and truncated back to long when read.
		cv.put("filesize", Double.valueOf(file.filesize));
		cv.put("type", file.type);
		cv.put("encrypt", file.encrypt);

		// The thumbnail is stored as lossless PNG bytes; with no thumbnail the column stays NULL.
		if (file.thumb != null) {
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			file.thumb
					.compress(Bitmap.CompressFormat.PNG, 100, bos2);
			byte[] bb = bos2.toByteArray();
			cv.put("thumb", bb);
		}
		// time is seconds since the epoch cast to int, unlike recycletime, which is in
		// milliseconds.
		cv.put("time", (int) (System.currentTimeMillis() / 1000));
		db.insert("BOX", null, cv);
		return true;
	}

	public boolean deleteBox(int id) {
		String sql = "DELETE FROM BOX WHERE id=" + id;
		execSql(sql);
		return true;
	}

	/**
	 * PWD is used as a one-row table: this returns the first row's value, or null when the table
	 * is empty.
	 */
	public String queryPWD() {
		String pwd = null;
		String sql = "SELECT * FROM PWD";
		Cursor cur = db.rawQuery(sql, null);
		final int cnt = cur.getCount();
		if (cnt > 0) {
			cur.moveToFirst();
			pwd = cur.getString(0);
		}
		cur.close();
		return pwd;
	}

	/**
	 * Use insert for the first value and update after that. An UPDATE on an empty table changes
	 * nothing, and a second insert adds another row instead of replacing the first.
	 */
	public void insertPWD(String pwd) {
		String sql = "INSERT INTO PWD VALUES(?)";
		execSql(sql, new Object[] { pwd });
	}

	public void updataPWD(String pwd) {
		String sql = "UPDATE PWD SET pwd=?";
		execSql(sql, new Object[] { pwd });
	}

	public String queryGRAPHPWD() {
		String graphpwd = null;
		String sql = "SELECT * FROM GRAPHPWD";
		Cursor cur = db.rawQuery(sql, null);
		final int cnt = cur.getCount();
		if (cnt > 0) {
			cur.moveToFirst();
			graphpwd = cur.getString(0);
		}
		cur.close();
		return graphpwd;
	}

	public void insertGRAPHPWD(String graphpwd) {
		String sql = "INSERT INTO GRAPHPWD VALUES(?)";
		execSql(sql, new Object[] { graphpwd });
	}

	public void updataGRAPHPWD(String graphpwd) {
		String sql = "UPDATE GRAPHPWD SET graphpwd=?";
		execSql(sql, new Object[] { graphpwd });
	}

	public String queryQUESTION() {
		String question = null;
		String sql = "SELECT * FROM QUESTION";
		Cursor cur = db.rawQuery(sql, null);
		final int cnt = cur.getCount();
		if (cnt > 0) {
			cur.moveToFirst();
			question = cur.getString(0);
		}
		cur.close();
		return question;
	}

	public void insertQUESTION(String question) {
		String sql = "INSERT INTO QUESTION VALUES(?)";
		execSql(sql, new Object[] { question });
	}

	public void updataQUESTION(String question) {
		String sql = "UPDATE QUESTION SET question=?";
		execSql(sql, new Object[] { question });
	}

	public String queryANSWER() {
		String answer = null;
		String sql = "SELECT * FROM ANSWER";
		Cursor cur = db.rawQuery(sql, null);
		final int cnt = cur.getCount();
		if (cnt > 0) {
			cur.moveToFirst();
			answer = cur.getString(0);
		}
		cur.close();
		return answer;
	}

	public void insertANSWER(String answer) {
		String sql = "INSERT INTO ANSWER VALUES(?)";
		execSql(sql, new Object[] { answer });
	}

	public void updataANSWER(String answer) {
		String sql = "UPDATE ANSWER SET answer=?";
		execSql(sql, new Object[] { answer });
	}

	/**
	 * Returns -2 when no error time has been stored, so callers can tell an empty table from a
	 * stored value.
	 */
	public long queryERRTIME() {
		long errtime = -2;
		String sql = "SELECT * FROM ERRTIME";
		Cursor cur = db.rawQuery(sql, null);
		final int cnt = cur.getCount();
		if (cnt > 0) {
			cur.moveToFirst();
			errtime = cur.getLong(0);
		}
		cur.close();
		return errtime;
	}

	public void insertERRTIME(long errtime) {
		// The long is written in quotes, but the declared column type gives numeric affinity, so
		// SQLite stores it as an integer for getLong.
		String sql = "INSERT INTO ERRTIME VALUES('" + errtime + "')";
		execSql(sql);
	}

	public void updataERRTIME(long errtime) {
		String sql = "UPDATE ERRTIME SET errtime='" + errtime + "'";
		execSql(sql);
	}

	/**
	 * Returns -1 when no count has been stored.
	 */
	public int queryERRCOUNT() {
		int errcount = -1;
		String sql = "SELECT * FROM ERRCOUNT";
		Cursor cur = db.rawQuery(sql, null);
		final int cnt = cur.getCount();
		if (cnt > 0) {
			cur.moveToFirst();
			errcount = cur.getInt(0);
		}
		cur.close();
		return errcount;
	}

	public void insertERRCOUNT(int errcount) {
		String sql = "INSERT INTO ERRCOUNT VALUES('" + errcount + "')";
		execSql(sql);
	}

	/**
	 * Rewrites every row, so it has no effect until insertERRCOUNT has added one.
	 */
	public void updataERRCOUNT(int errcount) {
		String sql = "UPDATE ERRCOUNT SET errcount='" + errcount + "'";
		execSql(sql);
	}
}
