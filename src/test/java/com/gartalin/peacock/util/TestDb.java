/*
 * Writes a media database the way the service lays it out. create makes root/~peacock/peacock.db,
 * which is the path WmtDbServer looks for, and runs the schema resource peacock.sql on it. dir and
 * file insert rows and return their row ids. record builds the 108-byte media record stored in the
 * mminfo column.
 */
package com.gartalin.peacock.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a media database under a device root through the shipped schema, as the service would.
 */
public class TestDb {
	public static SQLiteDatabase create(File root, int version) throws Exception {
		File dir = new File(root, "~peacock");
		// openOrCreateDatabase does not create parent folders, so ~peacock must exist first.
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "peacock.db"), null);
		// Looked up next to this class, in its package's resource folder.
		InputStream in = TestDb.class.getResourceAsStream("peacock.sql");
		// Comments are cut to line end before splitting on ";" so that a semicolon inside a
		// comment cannot break a statement apart.
		String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "");
		in.close();
		for (String statement : schema.split(";")) {
			// execSQL runs one statement at a time; the empty piece after the last ";" is skipped.
			if (!statement.trim().isEmpty())
				db.execSQL(statement);
		}
		// The number StorageDatabase.getVersion later reports.
		db.setVersion(version);
		return db;
	}

	public static long dir(SQLiteDatabase db, String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		// insert returns the new row id, or -1 if the row could not be written.
		return db.insert("dirs", null, v);
	}

	public static long file(SQLiteDatabase db, long dirId, String name, int type, long size, byte[] mminfo, byte[] thumb) {
		ContentValues v = new ContentValues();
		v.put("dir_id", dirId);
		v.put("name", name);
		v.put("type", type);
		v.put("size", size);
		// A null record or thumbnail is stored as SQL NULL.
		v.put("mminfo", mminfo);
		v.put("thumb", thumb);
		return db.insert("files", null, v);
	}

	/** The 108-byte record: width, height, duration little-endian, then three zero-padded texts. */
	public static byte[] record(int width, int height, int duration, String title, String artist, String album) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n : new int[] { width, height, duration }) {
			for (int i = 0; i < 4; i++)
				out.write(n >>> (8 * i));
		}
		for (String s : new String[] { title, artist, album }) {
			byte[] text = s.getBytes(StandardCharsets.UTF_8);
			out.write(text, 0, text.length);
			// Pads each text to 32 bytes, giving 12 + 3 * 32 = 108 bytes; a text over 32 UTF-8
			// bytes makes the size negative and throws.
			out.write(new byte[32 - text.length], 0, 32 - text.length);
		}
		return out.toByteArray();
	}
}
