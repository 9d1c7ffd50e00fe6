/*
 * Drives MainGallery through the socket events of the database service. Each event becomes a
 * broadcast with the same action and a toast, and a bare database path locks the device until its
 * fill end. Choosing another device makes the gallery ask the service again, and a refresh is
 * requested only once the database is idle. lastActions reads the tail of Robolectric's recorded
 * broadcasts to check their order.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.gartalin.peacock.util.TestDb;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseServiceTest extends GalleryTest {
	private static final String LOCAL = DB_NAMES[0];

	private List<String> lastActions(int n) {
		// Takes the last n of all broadcasts sent so far; n must not exceed their count, or
		// subList throws.
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		List<String> actions = new ArrayList<String>();
		for (Intent i : all.subList(all.size() - n, all.size()))
			actions.add(i.getAction());
		return actions;
	}

	@Test
	public void eventsAreBroadcastToastedAndLockTheDevice() throws Exception {
		songs(0, "a.mp3");
		MainGallery g = start();
		// On start the gallery asks for the device first, then for the state, and nothing else.
		assertEquals(Arrays.asList("wmtdb_get_device", "wmtdb_get_state"), server.getCommands());

		// one burst of 137 bytes, then one event split over two reads
		send("wmtdb_sync_start" + LOCAL, "wmtdb_sync_end" + LOCAL, "wmtdb_fill_end" + LOCAL);
		server.send("wmtdb_fill_sta".getBytes(StandardCharsets.UTF_8));
		Thread.sleep(300);
		// This write completes the event the first one began, so only one broadcast is awaited,
		// with action wmtdb_fill_start plus the database name.
		send("rt" + LOCAL);
		assertEquals(Arrays.asList("wmtdb_sync_start" + LOCAL, "wmtdb_sync_end" + LOCAL, "wmtdb_fill_end" + LOCAL,
				"wmtdb_fill_start" + LOCAL), lastActions(4));
		for (int id : new int[] { R.string.wmt_db_sync_start, R.string.wmt_db_sync_end, R.string.wmt_db_fill_end,
				R.string.wmt_db_fill_start })
			assertTrue(ShadowToast.showedToast(g.getString(id)));

		// a bare database path locks the device: the progress bar stays until its fill end
		View progress = g.findViewById(R.id.ProgressBar01);
		send(LOCAL, "wmtdb_fill_start" + LOCAL);
		assertEquals(View.VISIBLE, progress.getVisibility());
		send("wmtdb_fill_end" + LOCAL);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void anotherStorageDeviceIsAskedForAndListed() throws Exception {
		songs(0, "a.mp3", "b.mp3");
		MainGallery g = start();
		assertEquals(2, g.getCount());
		// the service has no database to announce until the USB disk's is written below
		assertTrue(new File(roots[0], "~peacock/peacock.db").delete());

		// The command count before the switch, so that only the two commands the switch sends are
		// compared.
		int asked = server.getCommands().size();
		chooseDevice(g, 2);
		waitFor(() -> server.getCommands().size() >= asked + 2);
		settle();
		assertEquals(Arrays.asList("wmtdb_get_device", "wmtdb_get_state"), server.getCommands().subList(asked, asked + 2));
		assertEquals(2, SysManager.getSelectedDeviceId());
		assertEquals(0, g.getCount());
		// The new device has no database yet, so the list is empty and the progress bar shows
		// until its fill end arrives.
		assertEquals(View.VISIBLE, g.findViewById(R.id.ProgressBar01).getVisibility());
		assertEquals(R.drawable.storage_device_udisk, shadowOf(g.mBtnStorage.getDrawable()).getCreatedFromResId());

		songs(2, "u.mp3");
		send("wmtdb_fill_end" + DB_NAMES[2]);
		assertEquals(View.GONE, g.findViewById(R.id.ProgressBar01).getVisibility());
		assertEquals(1, g.getCount());
		assertEquals(roots[2] + "/Music/u.mp3", g.mFileList.getFileFullPath(0));
	}

	@Test
	public void refreshWaitsForAnIdleDatabaseAndReloads() throws Exception {
		songs(0, "a.mp3");
		MainGallery g = start();
		send("wmtdb_sync_start" + LOCAL);
		shadowOf(g).clickMenuItem(1007);
		Thread.sleep(300);
		// While the database is between sync start and fill end, the refresh menu item sends no
		// refresh command.
		assertTrue(server.getCommands().stream().noneMatch(c -> c.startsWith("wmtdb_refresh_")));

		send("wmtdb_fill_end" + LOCAL);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(roots[0] + "/~peacock/peacock.db", null, 0);
		song(db, 1, "new.mp3", null);
		db.close();
		int before = broadcasts();
		shadowOf(g).clickMenuItem(1007);
		// Waits for two broadcasts after the refresh; settle then lets the gallery reload, and the
		// new row is listed after a.mp3.
		waitFor(() -> broadcasts() >= before + 2);
		settle();
		assertTrue(server.getCommands().contains("wmtdb_refresh_" + roots[0]));
		assertEquals(2, g.getCount());
		assertEquals("new.mp3", g.mFileList.getFileName(1));
	}
}
