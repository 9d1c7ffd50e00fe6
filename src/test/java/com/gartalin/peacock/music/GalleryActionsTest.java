/*
 * Exercises the grid of five songs. Keys and touches move the selection and start playback,
 * multi-select marks files and plays or deletes only those, and the option dialog deletes files or
 * shows a file's properties. Tiles are laid out by column, two per column, so the index at column
 * c and row r is 2c + r. touch aims 20 pixels inside the tile, which makes tap(g, 1, 1) press at
 * (287, 226) and select index 3.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gartalin.peacock.util.TestDb;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActionsTest extends GalleryTest {
	private static final String[] NAMES = { "a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3" };

	private MainGallery startWithSongs() throws Exception {
		songs(0, NAMES);
		return start();
	}

	private boolean key(MainGallery g, int code) {
		// Calls the grid's key handler directly. The answer tells whether the key moved or acted,
		// and false means it was left unhandled at an edge.
		return g.mGrid.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Touches the tile in the given column and row of the 267x206 grid. */
	private void touch(MainGallery g, int action, int col, int row) {
		g.mGrid.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, col * 267 + 20, row * 206 + 20, 0));
	}

	private void tap(MainGallery g, int col, int row) {
		// Down and up are separate events, so a test can check the selection between them.
		touch(g, MotionEvent.ACTION_DOWN, col, row);
		touch(g, MotionEvent.ACTION_UP, col, row);
	}

	private int[] rowIds(MainGallery g, int... indexes) {
		int[] ids = new int[indexes.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = (int) g.mFileList.getFileRowId(indexes[i]);
		return ids;
	}

	@Test
	public void keysMoveAndWrapAndTouchSelects() throws Exception {
		MainGallery g = startWithSongs();
		// two rows of 206 below the option bar: a b in column 0, c d in column 1, e in column 2
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(1, g.mGrid.getSelected());
		// At the bottom row, down is refused rather than wrapping, and up at the top is refused
		// likewise.
		assertFalse(key(g, KeyEvent.KEYCODE_DPAD_DOWN));
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_UP));
		assertFalse(key(g, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(0, g.mGrid.getSelected());
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(4, g.mGrid.getSelected());
		// Right from index 4, in the last column, wraps to index 0, and left from 0 wraps back to
		// 4.
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(0, g.mGrid.getSelected());
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(4, g.mGrid.getSelected());
		key(g, KeyEvent.KEYCODE_DPAD_LEFT);
		key(g, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(3, g.mGrid.getSelected());
		// past the end of row 1, which column 2 lacks, to the start of row 1
		assertTrue(key(g, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(1, g.mGrid.getSelected());
		assertTrue(key(g, KeyEvent.KEYCODE_ENTER));
		// Enter plays from the selected index, 1.
		assertEquals(1, shadowOf(g).getNextStartedActivity().getIntExtra("playposition", -1));

		touch(g, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(3, g.mGrid.getSelected());
		// The press alone only selects; playback starts on release.
		assertNull(shadowOf(g).getNextStartedActivity());
		touch(g, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(3, shadowOf(g).getNextStartedActivity().getIntExtra("playposition", -1));

		// the strip below the last row holds no tile
		assertTrue(g.mGrid.getChildAt(0).getHeight() > 2 * 206 + 1);
		// y = 2 * 206 + 1 = 413 lies in a third row that holds no tile, so neither the press nor
		// the release changes anything.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			g.mGrid.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, 2 * 206 + 1, 0));
		assertEquals(3, g.mGrid.getSelected());
		assertNull(shadowOf(g).getNextStartedActivity());
	}

	@Test
	public void tapPlaysTheWholeListFromTheTappedFile() throws Exception {
		MainGallery g = startWithSongs();
		tap(g, 1, 0);
		Intent i = shadowOf(g).getNextStartedActivity();
		assertEquals("MusicPlayer.PLAYBACK_VIEWER", i.getAction());
		// The playlist is every row id in list order, and tap(1, 0) gives position 2 by the column
		// layout.
		assertArrayEquals(rowIds(g, 0, 1, 2, 3, 4), i.getIntArrayExtra("playlist"));
		assertEquals(2, i.getIntExtra("playposition", -1));
		assertEquals(roots[0].getPath(), i.getStringExtra("playlistdir"));
	}

	private int pixelOfCheckMark(MainGallery g, int index) {
		// Draws the tile at index alone into a tile-sized bitmap and reads one fixed pixel, where
		// a marked tile shows the asserted colour.
		Bitmap bmp = Bitmap.createBitmap(267, 206, Bitmap.Config.ARGB_8888);
		g.drawItem(new Canvas(bmp), new Paint(), new Rect(0, 0, 267, 206), index, 0);
		return bmp.getPixel(190 + 16, 206 - 150 + 16);
	}

	@Test
	public void multiSelectMarksAndPlaysOnlyTheMarkedFiles() throws Exception {
		MainGallery g = startWithSongs();
		g.mBtnMultiSelect.performClick();
		assertEquals(R.drawable.multi_select_enable, shadowOf(g.mBtnMultiSelect.getDrawable()).getCreatedFromResId());
		// Taps mark indexes 0, 2 and 3, and the second tap on 2 unmarks it, leaving 0 and 3; in
		// this mode no tap starts playback.
		tap(g, 0, 0);
		tap(g, 1, 0);
		tap(g, 1, 1);
		tap(g, 1, 0);
		assertNull(shadowOf(g).getNextStartedActivity());
		assertEquals(0xFF30C030, pixelOfCheckMark(g, 3));
		assertFalse(0xFF30C030 == pixelOfCheckMark(g, 2));

		option(g, 0);
		Intent i = shadowOf(g).getNextStartedActivity();
		int[] played = i.getIntArrayExtra("playlist");
		// Sorting keeps the check from depending on the order in which the marked ids are played.
		Arrays.sort(played);
		assertArrayEquals(rowIds(g, 0, 3), played);

		g.mBtnMultiSelect.performClick();
		assertEquals(R.drawable.multi_select, shadowOf(g.mBtnMultiSelect.getDrawable()).getCreatedFromResId());
		// Leaving multi-select clears the marks.
		assertNull(g.mMultiSelectMap.get(0));
	}

	@Test
	public void deleteAsksAndRemovesTheSelectedOrMarkedFiles() throws Exception {
		MainGallery g = startWithSongs();
		File[] files = new File[NAMES.length];
		// Empty files are created at the listed paths so that each deletion can be seen on disk.
		for (int i = 0; i < NAMES.length; i++) {
			files[i] = new File(g.mFileList.getFileFullPath(i));
			files[i].getParentFile().mkdirs();
			files[i].createNewFile();
		}
		// A press without a release selects index 1, which delete then acts on as the only file.
		touch(g, MotionEvent.ACTION_DOWN, 0, 1);
		AlertDialog d = option(g, 1);
		assertEquals(g.getText(R.string.delete_file_confirm) + "\n" + files[1] + " ?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(files[1].exists());
		assertTrue(files[0].exists());
		assertTrue(ShadowToast.showedToast(g.getString(R.string.file_delete)));

		g.mBtnMultiSelect.performClick();
		tap(g, 1, 0);
		tap(g, 2, 0);
		d = option(g, 1);
		// With marks, the message lists each path on its own line before the question mark.
		assertEquals(g.getText(R.string.delete_file_confirm) + "\n" + files[2] + "\n" + files[4] + "\n ?",
				shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(files[2].exists());
		assertFalse(files[4].exists());
		assertTrue(files[3].exists());
	}

	@Test
	public void propertiesShowTheRecordAndDurationInAnyZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone away from UTC, restored in finally, shows that the date is converted in the
		// default zone, as the expected string is.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			songs(0, "a.mp3");
			SQLiteDatabase db = SQLiteDatabase.openDatabase(roots[0] + "/~peacock/peacock.db", null, 0);
			ContentValues v = new ContentValues();
			v.put("year", 1999);
			v.put("genre", "Jazz");
			v.put("mod_time", 1000000000L);
			db.update("files", v, null, null);
			db.close();
			MainGallery g = start();
			AlertDialog d = option(g, 2);
			assertEquals(roots[0] + "/Music/a.mp3", shadowOf(d).getTitle().toString());
			// The record's 215000 shows as 00:03:35, that is 215 seconds, and mod_time 1000000000
			// is taken as seconds, hence the Date of 1000000000000 ms.
			assertEquals("-- T-a.mp3\n-- A-a.mp3 - <B-a.mp3>\n-- 00:03:35\n-- 1999\n-- Jazz\n-- "
					+ new Date(1000000000000L).toLocaleString(), shadowOf(d).getMessage().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aboutShowsAppPackageAndDatabaseVersions() throws Exception {
		TestDb.create(roots[0], 123).close();
		MainGallery g = start();
		shadowOf(g).clickMenuItem(1010);
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		// The database created with version 123 is reported as 1.2.3.
		assertEquals("Music Gallery\nVersion: 1.0\nDatabase version: 1.2.3", message.getText().toString());
	}
}
