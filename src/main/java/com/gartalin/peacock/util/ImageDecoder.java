/*
 * Decodes images from a file or a byte range into Bitmaps through ImageMan. On a goldfish platform
 * it uses the software routines; otherwise it uses the regular routines with decode flags. Any
 * exception is printed and turned into a null Bitmap.
 */
package com.gartalin.peacock.util;

import android.graphics.Bitmap;

import com.gartalin.libs.Protect;
import com.gartalin.media.ImageMan;

public class ImageDecoder {
	/**
	 * Caches the platform check: -1 means not checked yet, 1 means emulator and 0 means real
	 * hardware.
	 */
	static int sIsEmulator = -1;

	public static Object lock = new Object();
	
	public static boolean isEmulator() {
		if(sIsEmulator == -1) {
			// 1 is for emulator, 0 is for real hardware
			boolean ret = Protect.isGoldfishPlatform();
			if (ret)
				sIsEmulator = 1;
			else
				sIsEmulator = 0;
		}
		return sIsEmulator == 1;
	}
	
	/**
	 * Uses the same fixed default flags as the loadMem overload below.
	 */
	public static Bitmap loadFile(String filename, int destWidth, int destHeight) {
		int flags = 131350;
		return loadFile(filename, destWidth, destHeight, flags);
	}

	public static Bitmap loadMem(byte[] b, int offset, int size, int destWidth, int destHeight) {
		int flags = 131350;
		return loadMem(b, offset, size, destWidth, destHeight, flags);
	}

	/**
	 * The flags are ignored on the emulator path, because the software loader takes none.
	 */
	public static Bitmap loadFile(String filename, int destWidth, int destHeight, int flags) {
		Bitmap bmp = null;

		try {
			if(!isEmulator())
				bmp = ImageMan.loadFile(filename, destWidth, destHeight, flags);
			else
				bmp = ImageMan.swLoadFile(filename, destWidth, destHeight);
		} catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		}

		return bmp;	
	}

	public static Bitmap loadMem(byte[] b, int offset, int size, int destWidth, int destHeight, int flags) {
		Bitmap bmp = null;

		try {
			if(!isEmulator())
				bmp = ImageMan.loadMem(b, offset, size, destWidth, destHeight, flags);
			else
				bmp = ImageMan.swLoadMem(b, offset, size, destWidth, destHeight);
		} catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		}

		return bmp;	
	}
}
