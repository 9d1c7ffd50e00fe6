/*
 * Tests MainGallery in its music-picker mode, started for the slideshow background-music setting.
 * startPicker seeds two songs and starts the gallery with that component. It makes the component
 * the top recent task and registers a media entry for each song so ShadowMediaPlayer can play it.
 * pickAndListen taps a row and waits until the preview plays, then returns the dialog that the tap
 * opened. The tests check that cancelling keeps the picker open, that confirming finishes it with
 * the chosen path, and that playback and finishing follow the lifecycle and whichever task is on
 * top.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

public class PickerTest extends GalleryTest {
	/**
	 * The component passed to start and put on top of the recent tasks; while it stays on top,
	 * pausing does not finish the picker.
	 */
	private static final ComponentName SLIDESHOW = new ComponentName("com.gartalin.peacock.photo.gallery",
			"com.gartalin.peacock.photo.gallery.SlideshowBgMusicSetting");

	/** Seeds the recent tasks, most recent first, as the system keeps them. */
	private static void recentTasks(MainGallery g, ComponentName top) {
		ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
		info.baseIntent = new Intent().setComponent(top);
		// The shadow's list is replaced, not appended to, so the latest call alone decides which
		// component is on top.
		shadowOf((ActivityManager) g.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(info));
	}

	private MainGallery startPicker() throws Exception {
		songs(0, "a.mp3", "b.mp3");
		MainGallery g = start(new Intent(), SLIDESHOW);
		recentTasks(g, SLIDESHOW);
		for (int i = 0; i < 2; i++) {
			// The URI must name the same file the gallery plays, because ShadowMediaPlayer looks
			// up MediaInfo by data source; MediaInfo(60000, 0) means 60 s long with no preparation
			// delay.
			Uri uri = Uri.fromFile(new File(g.mFileList.getFileFullPath(i)));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(g, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		return g;
	}

	/** Taps the picker's tile in the given row; the preview starts a second later. */
	private AlertDialog pickAndListen(MainGallery g, int row) throws Exception {
		View canvas = g.mGrid.getChildAt(0);
		// y = row * 103 + 20 lands inside the row, since tiles are 103 px high in this mode; row 1
		// gives y = 123, within 103..205.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, row * 103 + 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, row * 103 + 20, 0));
		// Runs the click the touch pair posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the tap nothing plays yet, which shows that the tap schedules the preview
		// and does not start it.
		assertNull(SysManager.sMediaPlayer);
		waitFor(() -> SysManager.sMediaPlayer != null && SysManager.sMediaPlayer.isPlaying());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void pickerPreviewsAndReturnsTheConfirmedFile() throws Exception {
		MainGallery g = startPicker();
		assertEquals(400, g.itemWidth());
		assertEquals(103, g.itemHeight());
		// Picker mode hides the option and multi-select buttons.
		assertEquals(View.GONE, g.mBtnOption.getVisibility());
		assertEquals(View.GONE, g.mBtnMultiSelect.getVisibility());

		// Cancelling stops and clears the shared player but leaves the picker open for another
		// try.
		pickAndListen(g, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SysManager.sMediaPlayer);
		assertFalse(g.isFinishing());

		pickAndListen(g, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SysManager.sMediaPlayer);
		assertTrue(g.isFinishing());
		// The result carries the full path of row 1, which is b.mp3 under the first root's Music
		// folder.
		assertEquals(0, shadowOf(g).getResultCode());
		assertEquals(roots[0] + "/Music/b.mp3", shadowOf(g).getResultIntent().getStringExtra("music_selected"));
	}

	@Test
	public void pickerStopsOnStopAndFinishesBehindTheLauncher() throws Exception {
		MainGallery g = startPicker();
		pickAndListen(g, 0);
		// Stopping alone releases the player without finishing the activity.
		controller.pause().stop();
		assertNull(SysManager.sMediaPlayer);
		assertFalse(g.isFinishing());

		controller.start().resume();
		// With the launcher now on top of the recent tasks, the next pause finishes the picker,
		// unlike the pause before it.
		recentTasks(g, new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		controller.pause();
		assertTrue(g.isFinishing());
	}
}
