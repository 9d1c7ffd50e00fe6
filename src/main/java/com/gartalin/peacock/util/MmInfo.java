/*
 * Parses a fixed 108-byte record (4+4+4+32+32+32) into width, height, duration, title, artist and
 * album.
 */
package com.gartalin.peacock.util;

public class MmInfo {
	final static public String MMINFO_EDCODING_STRING = "utf8";
	final static public int MMINFO_MEM_SIZE = 4 + 4 + 4 + 32 + 32 + 32;
	public int width = 0, height = 0;
	public int duration = 0;
	String title, artist, album;

	/**
	 * Masks off sign extension, so byte 0xFF gives 255 rather than -1.
	 */
	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}
	
	/**
	 * Null or any length other than 108 returns null. The ints are little-endian: bytes 0x80 0x02
	 * 0x00 0x00 give width 640. Each 32-byte slot is decoded whole as UTF-8, and an encoding
	 * failure leaves the remaining strings null while still returning the object.
	 */
	static public MmInfo fromByteArray(byte[] v) {
		int i;
		
		if(v == null)
			return null;
		if(v.length != MMINFO_MEM_SIZE)
			return null;
		
		MmInfo mmInfo = new MmInfo();
		i = 0;
		mmInfo.width 		= unsignedByteToInt(v[i++]);
		mmInfo.width		|= unsignedByteToInt(v[i++]) << 8;
		mmInfo.width		|= unsignedByteToInt(v[i++]) << 16;
		mmInfo.width		|= unsignedByteToInt(v[i++]) << 24;
		
		mmInfo.height 		= unsignedByteToInt(v[i++]);
		mmInfo.height		|= unsignedByteToInt(v[i++]) << 8;
		mmInfo.height		|= unsignedByteToInt(v[i++]) << 16;
		mmInfo.height		|= unsignedByteToInt(v[i++]) << 24;
		
		mmInfo.duration 	= unsignedByteToInt(v[i++]);
		mmInfo.duration		|= unsignedByteToInt(v[i++]) << 8;
		mmInfo.duration		|= unsignedByteToInt(v[i++]) << 16;
		mmInfo.duration		|= unsignedByteToInt(v[i++]) << 24;
		
		try{
			mmInfo.title = new String(v, i, 32, MMINFO_EDCODING_STRING);
			i += 32;
			mmInfo.artist = new String(v, i, 32, MMINFO_EDCODING_STRING);
			i += 32;
			mmInfo.album = new String(v, i, 32, MMINFO_EDCODING_STRING);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return mmInfo;
	}
}
