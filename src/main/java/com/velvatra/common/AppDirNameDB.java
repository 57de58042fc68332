/*
 * Looks up a display name for an app directory path in an SQLite table dir_name(path, name). One
 * shared instance is created on first use. Its constructor copies a prepared database file out of
 * the assets if none exists, opens it and makes sure the table exists. createNew deletes the file
 * and builds a fresh instance from the assets again. queryAppDirName strips storage roots from a
 * path before looking it up.
 */
package com.velvatra.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppDirNameDB {
	
	/**
	 * The one shared instance, set by createDb and cleared by createNew.
	 */
	private static AppDirNameDB _instance = null;
	private SQLiteDatabase db = null;
	private Context mContext = null;
	
	public static AppDirNameDB instance(Context context)
	{
		if (_instance == null)
		{
			AppDirNameDB.createDb(context);
		}
		return _instance;
	}

	/**
	 * The instance is created first, so a missing database file is copied from the assets before
	 * the existence check runs.
	 */
	static public boolean is_Exists(Context context)
	{
		if (_instance == null)
		{
			AppDirNameDB.createDb(context);
		}
		
	    String DB_PATH = "/data/data/com.velvatra.filemasterlocal/databases/";
	    String DB_NAME = "appdir_name.db";
        String dbpath = DB_PATH + DB_NAME;
        File file = new File(dbpath);
        if(file.exists())
        	return true;
        else
        	return false;
	}
	
	/**
	 * Closes the current database before deleting its file, so the new instance copies the asset
	 * afresh.
	 */
	public static AppDirNameDB createNew(Context context)
	{
		if (_instance != null && _instance.db != null)
			_instance.db.close();
		_instance = null;

	    String DB_PATH = "/data/data/com.velvatra.filemasterlocal/databases/";
	    String DB_NAME = "appdir_name.db";
        String dbpath = DB_PATH + DB_NAME;
        File file = new File(dbpath);
        file.delete();
        AppDirNameDB.createDb(context);
    	return _instance;
	}
	
	/**
	 * Synchronized, with its own null check, so callers that reach here at the same time build
	 * only one instance.
	 */
	private static synchronized void createDb(Context context)
	{
		if (_instance == null)
		{
			_instance = new AppDirNameDB(context);
		}
	}

	private AppDirNameDB(Context context)
	{
		mContext = context;
		
	    String DB_PATH = "/data/data/com.velvatra.filemasterlocal/databases/";
	    String DB_NAME = "appdir_name.db";
		String dbpath = DB_PATH + DB_NAME;
		File file = new File(dbpath);
		if(!file.exists())
		{
			File f = new File(DB_PATH);
        	if(!f.exists())
        		f.mkdirs();
    		try
    		{
    			// copy the bundled database out of the assets
    			InputStream is = mContext.getAssets().open(DB_NAME);
    			OutputStream os = new FileOutputStream(dbpath);

    			byte[] buffer = new byte[1024];
    			int length;
    			while ((length = is.read(buffer)) > 0)
    			{
    				os.write(buffer, 0, length);
    			}
    			os.flush();
    			os.close();
    			is.close();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			// A failed copy deletes the partial file, so openOrCreateDatabase below starts
    			// from an empty database.
    			file.delete();
    		}			
		}

		// Opens the copied file or creates an empty one, so the CREATE TABLE below is what makes
		// sure dir_name exists.
		db = SQLiteDatabase.openOrCreateDatabase(dbpath, null);
		
		if (db.isOpen())
		{
	        // 建立Table
	        String nameTable = "CREATE TABLE IF NOT EXISTS dir_name" +
        				       "(path CHAR,name CHAR)";
	        execSql(nameTable);
		}
	}
	/**
	 * Skips empty SQL or a closed database, and logs SQL errors instead of throwing.
	 */
	private final void execSql(String sql) {
		if (sql == null || sql.length() == 0) return ;
		if (db == null || !db.isOpen()) return ;
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Log.e("DB", e.getMessage());
		}
	}

	public String queryAppDirName(String mpath)
	{
		String name = null;
		// A null path becomes empty, which fails the pattern because the pattern needs at least
		// one character, so null comes back.
		if(mpath == null)
			mpath = "";
		if(!isString(mpath))
			return name;
		// Paths under the second storage root lose that prefix here.
		if(ResourceManager.ExternalStoragepaths.size() > 1 && mpath.startsWith(ResourceManager.ExternalStoragepaths.get(1)))
			mpath = mpath.substring(ResourceManager.ExternalStoragepaths.get(1).length());
		
		// The first root's prefix is then removed, which needs at least one entry in
		// ExternalStoragepaths; e.g. with a first root of "/mnt/sdcard", "/mnt/sdcard/DCIM" is
		// looked up as "/DCIM".
		String sql = "SELECT * FROM dir_name WHERE path='" + ((mpath.startsWith(ResourceManager.ExternalStoragepaths.get(0))) ? mpath.substring(ResourceManager.ExternalStoragepaths.get(0).length()) : mpath) + "'";
		Cursor cur = db.rawQuery(sql, null);
		int cnt = cur.getCount();
		cur.moveToFirst();
		
		// If several rows match, the name from the last row wins; if none match, name stays null.
		for (int i=0; i<cnt; i++) {
			name = cur.getString(1);
			cur.moveToNext();
		}
		cur.close();
		return name;
	}
	
	private boolean isString(String str) {
		// Only letters, digits, dot, underscore and slash pass, so a path containing a quote never
		// reaches the SQL text built in queryAppDirName.
		Pattern p = Pattern.compile("[a-zA-Z0-9._/]+");
		Matcher m = p.matcher(str);
		return m.matches();
	}
}
