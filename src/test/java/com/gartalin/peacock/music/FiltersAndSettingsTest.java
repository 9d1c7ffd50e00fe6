/*
 * Covers what narrows or restores the listed music: the filter-small menu item, the folder dialog,
 * the path and ignore launch extras, per-device folder lists kept across a restart, and the SD
 * card media events. library writes the same three files into a device's database so each test can
 * compare the listed names. names reads them back through the file list in display order.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.gartalin.peacock.util.TestDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FiltersAndSettingsTest extends GalleryTest {
	/** Music in "Music/" and "Other/" of the device, "Other/tiny.mp3" under 128 bytes. */
	private void library(int device) throws Exception {
		SQLiteDatabase db = TestDb.create(roots[device], 100);
		long music = TestDb.dir(db, "Music/");
		long other = TestDb.dir(db, "Other/");
		song(db, music, "a.mp3", null);
		song(db, other, "b.mp3", null);
		TestDb.file(db, other, "tiny.mp3", 2, 127, TestDb.record(0, 0, 1000, "", "", ""), null);
		db.close();
	}

	private static List<String> names(MainGallery g) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < g.getCount(); i++)
			names.add(g.mFileList.getFileName(i));
		return names;
	}

	private static CharSequence filterSmallTitle(MainGallery g) {
		// A fresh menu is created and prepared on each call, so the title reflects the filter
		// state at that moment.
		Menu menu = new RoboMenu(g);
		g.onCreateOptionsMenu(menu);
		g.onPrepareOptionsMenu(menu);
		// Item 1005 is the filter-small entry; its title flips between filter_small and
		// cancel_filter_small.
		return menu.findItem(1005).getTitle();
	}

	@Test
	public void filterSmallHidesAndShowsSmallFiles() throws Exception {
		library(0);
		MainGallery g = start();
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "tiny.mp3"), names(g));
		assertEquals(g.getText(R.string.filter_small), filterSmallTitle(g));
		shadowOf(g).clickMenuItem(1005);
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(g));
		assertEquals(g.getText(R.string.cancel_filter_small), filterSmallTitle(g));
		shadowOf(g).clickMenuItem(1005);
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "tiny.mp3"), names(g));
	}

	@Test
	public void folderFilterExcludesTheUncheckedFolders() throws Exception {
		library(0);
		MainGallery g = start();
		shadowOf(g).clickMenuItem(1006);
		// Dialog 4 lists an entry at 0 and then one per folder, shown with a leading slash; all
		// start checked when no folder is filtered.
		AlertDialog d = preparedDialog(g, 4);
		ListView l = d.getListView();
		assertEquals(3, l.getCount());
		assertEquals("/Music/", l.getItemAtPosition(1));
		assertTrue(l.isItemChecked(0) && l.isItemChecked(1) && l.isItemChecked(2));
		// Clicking item 0 unchecks every folder, and clicking it again checks them all back.
		shadowOf(d).clickOnItem(0);
		assertFalse(l.isItemChecked(1) || l.isItemChecked(2));
		shadowOf(d).clickOnItem(0);
		// Unchecking Other/ and confirming hides b.mp3 and tiny.mp3; the stored list holds the
		// excluded folder, not the kept ones.
		shadowOf(d).clickOnItem(2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("a.mp3"), names(g));
		assertArrayEquals(new String[] { "Other/" }, SysManager.getFilterFolderList());

		shadowOf(g).clickMenuItem(1006);
		// Reopening the dialog shows the saved choice again.
		l = preparedDialog(g, 4).getListView();
		assertTrue(l.isItemChecked(1));
		assertFalse(l.isItemChecked(2));
	}

	@Test
	public void launchExtrasListOnlyOrLeaveOutAFolder() throws Exception {
		library(0);
		// The path extra lists only that folder, and ignore lists everything but it; the first
		// activity is destroyed before the second one is started.
		MainGallery g = start(new Intent(Intent.ACTION_MAIN).putExtra("path", "Other/"));
		assertEquals(Arrays.asList("b.mp3", "tiny.mp3"), names(g));
		controller.pause().stop().destroy();
		g = start(new Intent(Intent.ACTION_MAIN).putExtra("ignore", "Other/"));
		assertEquals(Arrays.asList("a.mp3"), names(g));
	}

	@Test
	public void settingsComeBackAfterARestart() throws Exception {
		library(0);
		library(2);
		MainGallery g = start();
		shadowOf(g).clickMenuItem(1005);
		// Folder lists are set for the selected device: Other/ for device 0, then Music/ for
		// device 2 after the switch.
		SysManager.setFilterFolderList(new String[] { "Other/" });
		chooseDevice(g, 2);
		SysManager.setFilterFolderList(new String[] { "Music/" });
		controller.pause().stop().destroy();

		// a new process: nothing but the saved settings
		resetSysManager();
		// resetSysManager leaves the file list's own small-file flag alone, so it is cleared here,
		// and the filtering below has to come from the saved settings.
		SysManager.getFileList().setFilterSmallContent(false);
		g = start();
		assertEquals(2, SysManager.getSelectedDeviceId());
		assertTrue(SysManager.getFilterSmallContent());
		// Device 2 excludes Music/ and hides the 127-byte tiny.mp3, which leaves only b.mp3.
		assertEquals(Arrays.asList("b.mp3"), names(g));
		assertEquals(R.drawable.storage_device_udisk, shadowOf(g.mBtnStorage.getDrawable()).getCreatedFromResId());
		SysManager.setSelectedDeviceId(0);
		assertArrayEquals(new String[] { "Other/" }, SysManager.getFilterFolderList());
	}

	@Test
	public void folderListsAreKeptPerDeviceAndAnEmptyOneMeansNoFilter() throws Exception {
		SysManager.init(RuntimeEnvironment.getApplication());
		SysManager.setFilterFolderList(new String[] { "A/" });
		SysManager.setSelectedDeviceId(1);
		// A device that never had a list answers null, not the list of the previous device.
		assertNull(SysManager.getFilterFolderList());
		SysManager.setFilterFolderList(new String[] { "B/", "C/" });
		SysManager.setSelectedDeviceId(0);
		assertArrayEquals(new String[] { "A/" }, SysManager.getFilterFolderList());
		SysManager.setSelectedDeviceId(1);
		assertArrayEquals(new String[] { "B/", "C/" }, SysManager.getFilterFolderList());
		// Setting null clears the device's list, and switching away and back does not bring the
		// old one back.
		SysManager.setFilterFolderList(null);
		SysManager.setSelectedDeviceId(0);
		SysManager.setSelectedDeviceId(1);
		assertNull(SysManager.getFilterFolderList());
	}

	/**
	 * Toasts are reset first so each check sees only this event's toast; idling the main looper
	 * delivers the broadcast.
	 */
	private void mediaEvent(MainGallery g, String action) {
		ShadowToast.reset();
		g.sendBroadcast(new Intent(action, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sdCardEventsToastAndBadRemovalEmptiesTheList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		library(1);
		// Writing the saved device id before start makes the gallery open on device 1 without the
		// storage dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences(SysManager.PREFS_NAME, 0).edit()
				.putInt(SysManager.PERFS_STORAGE_DEVICE, 1).commit();
		MainGallery g = start();
		assertEquals(3, g.getCount());
		mediaEvent(g, Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(ShadowToast.showedToast(g.getString(R.string.media_mounted)));
		mediaEvent(g, Intent.ACTION_MEDIA_REMOVED);
		assertTrue(ShadowToast.showedToast(g.getString(R.string.media_removed)));
		mediaEvent(g, Intent.ACTION_MEDIA_BAD_REMOVAL);
		assertTrue(ShadowToast.showedToast(g.getString(R.string.media_bad_removal)));
		assertEquals(0, g.getCount());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
		ShadowToast.reset();
		// With the card still checking, a fill end toasts media_checking and yet lists the
		// device's three files again.
		send("wmtdb_fill_end" + DB_NAMES[1]);
		assertTrue(ShadowToast.showedToast(g.getString(R.string.media_checking)));
		assertEquals(3, g.getCount());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowToast.reset();
		// With the card reported removed, the same event toasts media_removed.
		send("wmtdb_fill_end" + DB_NAMES[1]);
		assertTrue(ShadowToast.showedToast(g.getString(R.string.media_removed)));
	}
}
