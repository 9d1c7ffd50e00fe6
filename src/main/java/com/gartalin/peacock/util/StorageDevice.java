/*
 * Maps the three storage-device ids, internal, SD and USB, to root paths and reports whether a
 * device is ready; the USB-disk event strings each end in a colon. Valid ids run from 0 up to
 * STORAGE_DEVICE_COUNT, exclusive, and both methods treat anything else as unknown.
 */
package com.gartalin.peacock.util;

import android.os.Environment;

public class StorageDevice {

	public static final int STORAGE_DEVICE_INTERNAL = 0;
	public static final int STORAGE_DEVICE_SD = 1;
	public static final int STORAGE_DEVICE_USB = 2;
	public static final int STORAGE_DEVICE_COUNT = 3;

	public static final String UDISK_EVT_UMS = "udisk_ums:";
	public static final String UDISK_EVT_EJECTING = "udisk_ejecting:";
	public static final String UDISK_EVT_CHECKING = "udisk_checking:";
	public static final String UDISK_EVT_NOMEDIA = "udisk_nomedia:";
	public static final String UDISK_EVT_DAMAGED = "udisk_damaged:";
	public static final String UDISK_EVT_NOFS = "udisk_nofs:";
	public static final String UDISK_EVT_MOUNTED = "udisk_mounted:";
	public static final String UDISK_EVT_MOUNTED_RO = "udisk_mounted_ro:";
	public static final String UDISK_EVT_BADREMOVAL = "udisk_badremoval:";
	public static final String UDISK_EVT_UNMOUNTED = "udisk_unmounted:";

	/**
	 * Indexed by device id, in the order of the STORAGE_DEVICE_ constants.
	 */
	public static final String[] sDevRootPath = new String[] { "/LocalDisk",
			"/sdcard", "/udisk" };

	public static boolean isDeviceReady(int devid) {
		boolean ret = false;
		if (devid >= STORAGE_DEVICE_INTERNAL && devid < STORAGE_DEVICE_COUNT) {
			// Only the SD id can yield true, and only when the external storage state equals
			// MEDIA_MOUNTED; internal, USB and out-of-range ids all return false.
			if (devid == STORAGE_DEVICE_SD) {
				String state = Environment.getExternalStorageState();
				if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	public static final String getDevRootPath(int devid) {
		if (!(devid >= STORAGE_DEVICE_INTERNAL && devid < STORAGE_DEVICE_COUNT)) {
			// Out-of-range ids get an empty string and never reach the array lookup.
			return "";
		}

		return sDevRootPath[devid];
	}
}
