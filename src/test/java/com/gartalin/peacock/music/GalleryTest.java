/*
 * Base of the gallery tests. Before each test it points the three device roots at temporary
 * folders and resets the shared file list, settings and thumbnail cache held in static state. It
 * then starts WmtDbServer on those paths and aims the local socket shadow at its port. Tests write
 * databases with song and songs, start the activity with start, and push service events with send.
 * Because events arrive on another thread, they wait on Robolectric's recorded broadcasts through
 * waitFor and settle.
 */
package com.gartalin.peacock.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.gartalin.libs.Protect;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.TestDb;
import com.gartalin.peacock.util.WmtDBListener;
import com.gartalin.wmtdbservice.WmtDbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Starts MainGallery as the program joins it: device roots in temporary folders, the stand-in
 * service on the loopback address, the protection check let pass by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GalleryTest {
	/** The database of each device as the service's events name it. */
	protected static final String[] DB_NAMES = { WmtDBListener.WMTDB_FILENAME_INTERNAL,
			WmtDBListener.WMTDB_FILENAME_SDCARD, WmtDBListener.WMTDB_FILENAME_UDISK };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File[] roots = new File[3];
	protected WmtDbServer server;
	protected ActivityController<MainGallery> controller;

	@Before
	public void setUpDevices() throws Exception {
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			roots[i] = tmp.newFolder("dev" + i);
			// Writes each root into StorageDevice.sDevRootPath, so the gallery resolves device i
			// to the test's folder i.
			paths[i] = StorageDevice.sDevRootPath[i] = roots[i].getPath();
		}
		DbFileArray list = SysManager.getFileList();
		// The file list is shared static state, so whatever an earlier test loaded is discarded
		// and its version counter zeroed.
		list.term();
		list.resetPath();
		DbFileArray.version = 0;
		resetSysManager();
		SysManager.getThumbCache().clear();
		server = new WmtDbServer(paths);
		ShadowLocalSocket.sWmtdbPort = server.getPort();
		// The protection check is let pass for the test and turned off again in tearDown.
		setProtectPassed(true);
	}

	@After
	public void tearDown() throws Exception {
		// Some tests destroy the activity themselves, so it is destroyed here only when it is
		// still alive.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		server.close();
		setProtectPassed(false);
	}

	static void setProtectPassed(boolean pass) throws Exception {
		setStatic(Protect.class, "sPassedByTest", pass);
	}

	/** A music file whose record names title, artist and album after the file. */
	protected static long song(SQLiteDatabase db, long dir, String name, byte[] thumb) {
		// Type 2 with size 1000; the record's third value, 215000, is what the properties dialog
		// shows as 00:03:35.
		return TestDb.file(db, dir, name, 2, 1000, TestDb.record(0, 0, 215000, "T-" + name, "A-" + name, "B-" + name), thumb);
	}

	/** Creates the device's database with one folder "Music/" holding the named music files. */
	protected void songs(int device, String... names) throws Exception {
		// Each call creates the device's database with version 100 under its root.
		SQLiteDatabase db = TestDb.create(roots[device], 100);
		long dir = TestDb.dir(db, "Music/");
		for (String name : names)
			song(db, dir, name, null);
		db.close();
	}

	/** The service sends the events in one write; waits until they are broadcast and handled. */
	protected void send(String... events) throws Exception {
		int before = broadcasts();
		// Every event is followed by a zero char, so send("a", "b") writes "a\0b\0", and one
		// broadcast is awaited per event.
		server.send((String.join("\0", events) + "\0").getBytes(StandardCharsets.UTF_8));
		waitFor(() -> broadcasts() >= before + events.length);
		settle();
	}

	protected MainGallery start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Starts the gallery and waits until it has polled the state and handled the answers. */
	protected MainGallery start(Intent intent) throws Exception {
		return start(intent, null);
	}

	/** Starts the gallery for a result of the given caller, when there is one. */
	protected MainGallery start(Intent intent, ComponentName caller) throws Exception {
		// Counting earlier get_state polls lets start wait for a new one even when the server has
		// already seen polls from a previous activity.
		int polls = Collections.frequency(server.getCommands(), "wmtdb_get_state");
		controller = Robolectric.buildActivity(MainGallery.class, intent);
		// A null caller leaves the activity without a calling activity.
		shadowOf(controller.get()).setCallingActivity(caller);
		controller.setup();
		// The poll is answered on another thread, so settle then runs the looper until the
		// answers' broadcasts stop arriving.
		waitFor(() -> Collections.frequency(server.getCommands(), "wmtdb_get_state") > polls);
		settle();
		return controller.get();
	}

	/**
	 * The managed dialog shown last. Robolectric's showDialog prepares it before the dialog has
	 * built its list, so it is prepared again, as Android does once the dialog is created.
	 */
	protected static AlertDialog preparedDialog(MainGallery g, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		g.onPrepareDialog(id, d);
		return d;
	}

	/** Picks the device in the storage dialog and presses OK. */
	protected void chooseDevice(MainGallery g, int device) {
		g.mBtnStorage.performClick();
		AlertDialog d = preparedDialog(g, 2);
		// The dialog opens with the current device checked; checking another and pressing OK
		// switches the device.
		assertEquals(SysManager.getSelectedDeviceId(), d.getListView().getCheckedItemPosition());
		d.getListView().setItemChecked(device, true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings that a new process starts with, before SysManager.init reads them. */
	static void resetSysManager() throws Exception {
		// Set by reflection, with setAccessible, so the values are written whatever the fields'
		// access.
		setStatic(SysManager.class, "sSelectedDeviceId", 0);
		setStatic(SysManager.class, "sFilterSmall", false);
		setStatic(SysManager.class, "sFilterFolderList", null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until no more broadcasts arrive. */
	protected void settle() throws Exception {
		// Starting at -1 forces at least one pass; the loop ends once a 200 ms sleep and a looper
		// idle bring no new broadcast.
		int seen = -1;
		while (seen != broadcasts()) {
			seen = broadcasts();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Options button, then the item (0 play, 1 delete, 2 properties); answers the dialog shown last. */
	protected AlertDialog option(MainGallery g, int which) {
		// The looper is idled after each click, so the dialog and then the item's action are shown
		// before the latest dialog is read.
		g.mBtnOption.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected int broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
	}

	protected void waitFor(BooleanSupplier condition) throws Exception {
		// At most 200 checks 50 ms apart, about ten seconds, idling the main looper between them;
		// the final assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
