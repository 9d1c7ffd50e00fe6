/*
 * Stand-in for the maker's image decoding library, which is not available here. Every call decodes
 * with BitmapFactory and scales to the asked size; the hardware decoder's flags are not read.
 */
package com.gartalin.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageMan {
	public static Bitmap loadFile(String filename, int destWidth, int destHeight, int flags) {
		return swLoadFile(filename, destWidth, destHeight);
	}

	public static Bitmap swLoadFile(String filename, int destWidth, int destHeight) {
		return scale(BitmapFactory.decodeFile(filename), destWidth, destHeight);
	}

	public static Bitmap loadMem(byte[] b, int offset, int size, int destWidth, int destHeight, int flags) {
		return swLoadMem(b, offset, size, destWidth, destHeight);
	}

	public static Bitmap swLoadMem(byte[] b, int offset, int size, int destWidth, int destHeight) {
		return scale(BitmapFactory.decodeByteArray(b, offset, size), destWidth, destHeight);
	}

	private static Bitmap scale(Bitmap src, int destWidth, int destHeight) {
		if (src == null || (src.getWidth() == destWidth && src.getHeight() == destHeight))
			return src;
		Bitmap bmp = Bitmap.createScaledBitmap(src, destWidth, destHeight, true);
		if (bmp != src)
			src.recycle();
		return bmp;
	}
}
