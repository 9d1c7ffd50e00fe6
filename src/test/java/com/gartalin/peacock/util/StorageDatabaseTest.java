/*
 * Writes a database with TestDb, holding two folders, a song with a record and a thumbnail, and a
 * photo without them. It then reads everything back through StorageDatabase: version, folders, the
 * song's fields, thumbnail lookup by row id, and a failing open.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsWhatTheServiceWrote() throws Exception {
		File root = tmp.newFolder("LocalDisk");
		SQLiteDatabase db = TestDb.create(root, 123);
		long music = TestDb.dir(db, "Music/");
		// Two folders, so getAllPaths must return two entries.
		long top = TestDb.dir(db, "");
		long song = TestDb.file(db, music, "song.mp3", 2, 4000, TestDb.record(0, 0, 215000, "Title", "Artist", "Album"),
				new byte[] { 1, 2, 3 });
		// A photo (type 1) that getAllFiles(2) must leave out.
		TestDb.file(db, top, "photo.jpg", 1, 5000, null, null);
		// TestDb.file does not write year, genre or mod_time, so they are set afterwards by row
		// id.
		ContentValues v = new ContentValues();
		v.put("year", 1999);
		v.put("genre", "Jazz");
		v.put("mod_time", 1000000000L);
		db.update("files", v, "_id = ?", new String[] { String.valueOf(song) });
		db.close();

		StorageDatabase sdb = new StorageDatabase();
		// createDb takes the full database path and reports whether it opened.
		assertTrue(sdb.createDb(root + "/~peacock/peacock.db"));
		assertEquals(123, sdb.getVersion());
		StorageDatabase.DbPath[] paths = sdb.getAllPaths();
		assertEquals(2, paths.length);
		StorageDatabase.DbFile[] files = sdb.getAllFiles(2);
		assertEquals(1, files.length);
		StorageDatabase.DbFile f = files[0];
		assertEquals(song, f.rowId);
		assertEquals(music, f.dirId);
		assertEquals("song.mp3", f.name);
		assertEquals(4000, f.size);
		assertEquals(215000, f.mmInfo.duration);
		// Unlike MmInfo's title, which keeps its zero padding, the file's title comes back as the
		// bare text.
		assertEquals("Title", f.title);
		assertEquals("Artist", f.artist);
		assertEquals("Album", f.album);
		assertEquals(1999, f.year);
		assertEquals("Jazz", f.genre);
		assertEquals(1000000000L, f.modTime);
		assertArrayEquals(new byte[] { 1, 2, 3 }, sdb.getThumbData(song));
		// A row id with no file gives null.
		assertNull(sdb.getThumbData(song + 100));
		sdb.closeDb();

		// The same object opens again after closeDb; a path whose folders don't exist fails with
		// false.
		assertFalse(sdb.createDb(tmp.getRoot() + "/none/~peacock/peacock.db"));
	}
}
