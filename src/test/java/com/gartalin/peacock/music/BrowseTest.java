/*
 * Checks that a filled database is listed and drawn. Music from two folders appears sorted by
 * name, with full paths and record text, and a photo of another type is left out. Thumbnails are
 * decoded in the background into the cache, and a second test checks the notice shown when the
 * database is absent.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.gartalin.peacock.util.StorageDatabase;
import com.gartalin.peacock.util.TestDb;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest extends GalleryTest {
	@Test
	public void fillEndListsTheMusicSortedByNameWithDecodedThumbnails() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// song writes type 2 rows and the photo row is type 1, so the expected count of 3 shows
		// that only the song rows are listed.
		SQLiteDatabase db = TestDb.create(roots[0], 100);
		long music = TestDb.dir(db, "Music/");
		long top = TestDb.dir(db, "");
		song(db, music, "b.mp3", null);
		song(db, top, "A.mp3", png.toByteArray());
		song(db, music, "c.mp3", null);
		TestDb.file(db, top, "photo.jpg", 1, 5000, null, png.toByteArray());
		db.close();

		MainGallery g = start();
		assertEquals(3, g.getCount());
		// A.mp3 sits in the top folder, whose name is empty, so its path has no folder part, and
		// it sorts before b.mp3 and c.mp3.
		assertEquals(roots[0] + "/A.mp3", g.mFileList.getFileFullPath(0));
		assertEquals(roots[0] + "/Music/b.mp3", g.mFileList.getFileFullPath(1));
		assertEquals(roots[0] + "/Music/c.mp3", g.mFileList.getFileFullPath(2));
		StorageDatabase.DbFile file = g.mFileList.getFileByIndex(1);
		assertEquals("T-b.mp3", file.title);
		assertEquals("A-b.mp3", file.artist);
		assertEquals("B-b.mp3", file.album);
		assertEquals(View.GONE, g.findViewById(R.id.FileNotifyText).getVisibility());

		// the placeholder is cached at once, so the decode is queued once; the tile replaces it
		long row = g.mFileList.getFileRowId(0);
		// Each pass starts from an empty cache, so the second pass proves that a tile dropped by
		// onLowMemory is decoded again rather than lost.
		for (int pass = 0; pass < 2; pass++) {
			g.mCache.clear();
			assertSame(g.mDummyThumb, g.getThumb(0));
			assertSame(g.mDummyThumb, g.mCache.get(row));
			waitFor(() -> g.mCache.get(row) != g.mDummyThumb);
			Bitmap tile = g.mCache.get(row);
			// The 320x240 image ends up in a 267x206 tile, the cell size the grid tests touch by.
			assertEquals(267, tile.getWidth());
			assertEquals(206, tile.getHeight());
			// low memory drops the cache, and the tile decodes again
			g.onLowMemory();
			assertNull(g.mCache.get(row));
		}

		// a file without thumbnail data gets its tile too, with the default art and its text
		long plain = g.mFileList.getFileRowId(1);
		assertSame(g.mDummyThumb, g.getThumb(1));
		waitFor(() -> g.mCache.get(plain) != g.mDummyThumb);
		assertEquals(267, g.mCache.get(plain).getWidth());
	}

	@Test
	public void missingDatabaseShowsNoFiles() throws Exception {
		MainGallery g = start();
		// No database file was written for the device, so the fill end event finds nothing to
		// open.
		send("wmtdb_fill_end" + DB_NAMES[0]);
		assertEquals(0, g.getCount());
		TextView notice = g.findViewById(R.id.FileNotifyText);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(g.getText(R.string.no_files), notice.getText());
	}
}
