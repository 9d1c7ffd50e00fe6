/*
 * Wraps one read-only SQLiteDatabase. createDb opens it and replaces any earlier one, and the
 * query methods then turn rows of the dirs and files tables into plain DbPath and DbFile arrays,
 * which callers join by dirId. Every query needs a successful createDb first, and each closes its
 * cursor before it returns.
 */
package com.gartalin.peacock.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * Reads the media database that the wmtdb service writes under each device root. Its schema is
 * peacock.sql beside this class.
 */
public class StorageDatabase {
	public static final String TAG = "StorageDatabase";

	public static class DbPath {
		public long dirId;
		public String name;
	}

	public static class CbData {
		public int majorIndex;
	}

	public static class DbFile {
		public long rowId;
		public long dirId;
		public String name;
		public long size;
		public int captime;
		public long modTime;
		public CbData cbData = new CbData();
		public MmInfo mmInfo;
		public String title, artist, album;
		public int year;
		public String genre;
	}

	private SQLiteDatabase mDb;

	/**
	 * Opens the database read-only; false when it is missing or can't be read.
	 */
	public boolean createDb(String path) {
		// Closing first means a failed open leaves no earlier database behind; mDb is then null
		// and false is returned.
		closeDb();
		try {
			mDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			Log.i(TAG, "can't open " + path);
			mDb = null;
		}
		return mDb != null;
	}

	public void closeDb() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	public int getVersion() {
		return mDb.getVersion();
	}

	public DbPath[] getAllPaths() {
		Cursor c = mDb.rawQuery("SELECT _id, name FROM dirs", null);
		try {
			// The array is sized from the cursor's row count and filled in cursor order, one entry
			// per row.
			DbPath[] paths = new DbPath[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				paths[i] = new DbPath();
				paths[i].dirId = c.getLong(0);
				paths[i].name = c.getString(1);
			}
			return paths;
		} finally {
			c.close();
		}
	}

	public DbFile[] getAllFiles(int fileType) {
		Cursor c = mDb.rawQuery("SELECT _id, dir_id, name, size, captime, mod_time, major_color, mminfo, year, genre"
				+ " FROM files WHERE type = ?", new String[] { String.valueOf(fileType) });
		try {
			DbFile[] files = new DbFile[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				DbFile f = files[i] = new DbFile();
				f.rowId = c.getLong(0);
				f.dirId = c.getLong(1);
				f.name = c.getString(2);
				f.size = c.getLong(3);
				f.captime = c.getInt(4);
				f.modTime = c.getLong(5);
				f.cbData.majorIndex = c.getInt(6);
				f.mmInfo = MmInfo.fromByteArray(c.getBlob(7));
				// When fromByteArray answers null, the file still gets a newly constructed MmInfo,
				// and its title, artist and album stay null.
				if (f.mmInfo == null) {
					f.mmInfo = new MmInfo();
				} else {
					f.title = unpad(f.mmInfo.title);
					f.artist = unpad(f.mmInfo.artist);
					f.album = unpad(f.mmInfo.album);
				}
				f.year = c.getInt(8);
				f.genre = c.getString(9);
			}
			return files;
		} finally {
			c.close();
		}
	}

	public byte[] getThumbData(long rowId) {
		Cursor c = mDb.rawQuery("SELECT thumb FROM files WHERE _id = ?", new String[] { String.valueOf(rowId) });
		try {
			// Null when no row has this id; otherwise the blob of that row, which may itself be
			// null.
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The record's text fields are padded with zero bytes to 32 bytes.
	 */
	private static String unpad(String s) {
		if (s == null)
			return null;
		// Cuts at the first zero char, so "Rock\0\0\0" becomes "Rock"; a string without one is
		// returned as it is.
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}
}
