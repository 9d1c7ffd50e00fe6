/*
 * Builds one media database with eight folders and eight files of three types, then opens
 * DbFileArray over it in turn with a selected folder, excluded folders, the small-content filter,
 * each sort order and path lookups. Rows go in as d, C, a, b, so an unsorted array lists the songs
 * in that order.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbFileArrayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	/**
	 * Row ids of the folders, in the order of the names written in writeDatabase.
	 */
	private long[] dirs = new long[8];

	/**
	 * TestDb.file leaves captime and major_color unset, so they are written here by row id; the
	 * date and colour sorts read them.
	 */
	private void add(SQLiteDatabase db, long dir, String name, int type, long size, byte[] record, int captime, int color) {
		long row = TestDb.file(db, dir, name, type, size, record, null);
		ContentValues v = new ContentValues();
		v.put("captime", captime);
		v.put("major_color", color);
		db.update("files", v, "_id = ?", new String[] { String.valueOf(row) });
	}

	@Before
	public void writeDatabase() throws Exception {
		root = tmp.newFolder("LocalDisk");
		SQLiteDatabase db = TestDb.create(root, 100);
		// "" is the root folder, so its files sit directly under root; d3/ to d7/ hold no files
		// and only serve getDirByDirid.
		String[] names = { "Other/", "", "Music/", "d3/", "d4/", "d5/", "d6/", "d7/" };
		for (int i = 0; i < names.length; i++)
			dirs[i] = TestDb.dir(db, names[i]);
		byte[] none = TestDb.record(0, 0, 0, "", "", "");
		// Songs get sizes 2000, 128, 1000, 127, captimes 1, 4, 3, 2 and colours 3, 1, 2, 4, so
		// each sort gives a different order.
		add(db, dirs[0], "d.mp3", 2, 2000, none, 1, 3);
		add(db, dirs[2], "C.mp3", 2, 128, none, 4, 1);
		add(db, dirs[1], "a.mp3", 2, 1000, none, 3, 2);
		add(db, dirs[2], "b.mp3", 2, 127, none, 2, 4);
		// Each photo and video pair differs in one value just across the filter's threshold:
		// height 150 against 480, duration 4999 against 5000.
		add(db, dirs[1], "p1.jpg", 1, 9000, TestDb.record(640, 150, 0, "", "", ""), 0, 0);
		add(db, dirs[1], "p2.jpg", 1, 9000, TestDb.record(640, 480, 0, "", "", ""), 0, 0);
		add(db, dirs[1], "v1.mp4", 3, 9000, TestDb.record(0, 0, 4999, "", "", ""), 0, 0);
		add(db, dirs[1], "v2.mp4", 3, 9000, TestDb.record(0, 0, 5000, "", "", ""), 0, 0);
		db.close();
	}

	private DbFileArray open(int type, boolean small, String selected, String... excluded) {
		DbFileArray a = new DbFileArray();
		a.setRootPath(root.getPath());
		a.setFilterSmallContent(small);
		a.setSelectedPath(selected);
		for (String path : excluded)
			a.addExcludePath(path);
		// init returns 0 on success; here type 2 is the songs, 1 the photos and 3 the videos.
		assertEquals(0, a.init(type));
		return a;
	}

	private static List<String> names(DbFileArray a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			names.add(a.getFileName(i));
		return names;
	}

	@Test
	public void selectedAndExcludedFolders() {
		// A selected folder keeps only its own files, in row order.
		assertEquals(Arrays.asList("C.mp3", "b.mp3"), names(open(2, false, "Music/")));
		assertEquals(Arrays.asList("d.mp3", "a.mp3"), names(open(2, false, null, "Music/")));
		// A selected folder that does not exist leaves nothing, while an excluded one that does
		// not exist removes nothing.
		assertEquals(Arrays.asList(), names(open(2, false, "Nope/")));
		assertEquals(Arrays.asList("d.mp3", "C.mp3", "a.mp3", "b.mp3"), names(open(2, false, null, "Nope/")));
	}

	@Test
	public void smallContentThresholdsPerFileType() {
		// b.mp3 at 127 bytes is dropped and C.mp3 at 128 is kept, so the song cut lies between
		// those sizes.
		assertEquals(Arrays.asList("d.mp3", "C.mp3", "a.mp3"), names(open(2, true, null)));
		// Both photos are 640 wide; only the one 150 high is dropped.
		assertEquals(Arrays.asList("p2.jpg"), names(open(1, true, null)));
		// The 4999 ms video is dropped and the 5000 ms one kept.
		assertEquals(Arrays.asList("v2.mp4"), names(open(3, true, null)));
		assertEquals(Arrays.asList("v1.mp4", "v2.mp4"), names(open(3, false, null)));
	}

	@Test
	public void foldersAndFullPaths() {
		DbFileArray a = open(2, false, null);
		for (long id : dirs)
			assertEquals(id, a.getDirByDirid(id).dirId);
		assertEquals("Music/", a.getDirByDirid(dirs[2]).name);
		// An id past the last folder gives null.
		assertNull(a.getDirByDirid(dirs[7] + 1));
		// Full path is root, "/", folder name, file name; index 0 is d.mp3 in Other/.
		assertEquals(root + "/Other/d.mp3", a.getFileFullPath(0));
		// The "" folder adds nothing, so a.mp3 sits right under root.
		assertEquals(root + "/a.mp3", a.getFileFullPath(2));
		// Indexes outside 0..3 give "" rather than throwing.
		assertEquals("", a.getFileFullPath(4));
		assertEquals("", a.getFileFullPath(-1));
	}

	@Test
	public void sortOrders() {
		DbFileArray a = open(2, false, null);
		// NONE is refused with -1; a real order returns 0.
		assertEquals(-1, a.sortFiles(DbFileArray.SortType.NONE));
		assertEquals(0, a.sortFiles(DbFileArray.SortType.BY_NAME));
		// Names compare without case, so C.mp3 falls between b.mp3 and d.mp3.
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "C.mp3", "d.mp3"), names(a));
		a.sortFiles(DbFileArray.SortType.BY_DATE);
		// Ascending captime: d 1, b 2, a 3, C 4.
		assertEquals(Arrays.asList("d.mp3", "b.mp3", "a.mp3", "C.mp3"), names(a));
		a.sortFiles(DbFileArray.SortType.BY_COLOR);
		// Ascending colour: C 1, a 2, d 3, b 4.
		assertEquals(Arrays.asList("C.mp3", "a.mp3", "d.mp3", "b.mp3"), names(a));
		a.sortFiles(DbFileArray.SortType.BY_DIR);
		// Folders come by name, "" then Music/ then Other/, not by id, which would have put d.mp3
		// first.
		assertEquals(Arrays.asList("a.mp3", "C.mp3", "b.mp3", "d.mp3"), names(a));
		assertEquals(DbFileArray.SortType.BY_DIR, a.getSortType());
	}
}
