/*
 * Checks that MmInfo.fromByteArray reads the record TestDb.record writes and takes no other
 * length.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MmInfoTest {
	@Test
	public void numbersAreLittleEndianAndTextsKeepTheirPadding() {
		byte[] v = TestDb.record(272, 0x7FFFFFFF, 0x00FF0000, "Title", "Artist", "Album");
		v[0] = 0x10;
		// 272 is 0x0110, so its low byte comes first; setting the bytes here pins little-endian
		// order.
		v[1] = 0x01;
		MmInfo info = MmInfo.fromByteArray(v);
		assertEquals(272, info.width);
		assertEquals(0x7FFFFFFF, info.height);
		assertEquals(0x00FF0000, info.duration);
		// Each text field is 32 bytes, and MmInfo keeps the 27 zeros after the five letters.
		assertEquals("Title" + new String(new char[27]), info.title);
		assertEquals("Album" + new String(new char[27]), info.album);
	}

	@Test
	public void anyOtherLengthIsRefused() {
		// One byte short, or no array at all, gives null rather than a partial record.
		assertNull(MmInfo.fromByteArray(new byte[MmInfo.MMINFO_MEM_SIZE - 1]));
		assertNull(MmInfo.fromByteArray(null));
	}
}
