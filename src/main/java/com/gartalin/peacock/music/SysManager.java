/*
 * Keeps app-wide static state: the shared file list, a 256-entry thumbnail cache keyed by Long, a
 * public MediaPlayer slot and the filter settings stored in SharedPreferences. init must run
 * first, because until then sSettings is null and every load or save is skipped. Ignored-folder
 * lists are stored per storage device, so switching devices saves the current device's list before
 * loading the new one.
 */
package com.gartalin.peacock.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;

import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.LruCache;
import com.gartalin.peacock.util.StorageDevice;

public class SysManager
{
	private static final String TAG = "SysManager";
	
	public static final String PREFS_NAME = "PEACOCK_VIDEO_SETTING";
	public static final String PERFS_IGNORE_SMALL = "IgnoreSmall";
	public static final String PERFS_IGNORE_FOLDER_COUNT = "IgnoreCount";
	public static final String PERFS_IGNORE_FOLDER_PREFIX = "IgnoreFolder";
	public static final String PERFS_STORAGE_DEVICE = "StgDevId";
	
	private static DbFileArray sFileList = new DbFileArray();
	private static Context sContext = null;
	private static LruCache<Long, Bitmap> sCache = new LruCache<Long, Bitmap>( SysManager.CACHE_CAPACITY );
	private static SharedPreferences sSettings = null;

	private static int sSelectedDeviceId = 0;
	private static boolean sFilterSmall = false;
	private static String[] sFilterFolderList = null;
	
	public static MediaPlayer sMediaPlayer = null;

	
	public static long getDatabaseVersion() {
		return sFileList.getDatabaseVersion();
	}
	
	
	private final static int CACHE_CAPACITY = 256;	
	
	public static void init( Context ctx )
	{
		  sContext = ctx; 
		  assert( sContext != null );
		  
		  sSettings = sContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		  if ( sSettings != null ) {
			  sFilterSmall = sSettings.getBoolean( PERFS_IGNORE_SMALL, false );
			  sFileList.setFilterSmallContent( sFilterSmall );
			  sSelectedDeviceId = sSettings.getInt( PERFS_STORAGE_DEVICE, 0 );
			  // Loads the ignored-folder list of the device restored just above.
			  changeFilterList( sSelectedDeviceId );
		  }
	}

	/**
	 * Keys include the device id: the count is "IgnoreCount"+devId and entries are
	 * devId+"IgnoreFolder"+i, so device 1, entry 0 reads "1IgnoreFolder0". A missing entry becomes
	 * "". A count of zero leaves the list null.
	 */
	public static void changeFilterList(int devId)
	{
		sFilterFolderList = null;
		if ( sSettings != null ) {
			int n = sSettings.getInt( PERFS_IGNORE_FOLDER_COUNT + devId, 0 );
			if ( n > 0 ) {
				sFilterFolderList = new String[ n ];
				for ( int i = 0; i < n; i++ )
					sFilterFolderList[ i ] = sSettings.getString( devId + PERFS_IGNORE_FOLDER_PREFIX + i, "" );
			}
			Log.i( TAG, "read settings.\n" );
			Log.i( TAG, " FilterSmall=" + sFilterSmall + " FilterCount=" + n );
		}
	}
	
	
	/**
	 * A shorter list leaves older higher-index entries in the prefs, but the stored count stops
	 * reads before them.
	 */
	public static void saveFilterList(int devId)
	{
		if ( sSettings != null ) {
			SharedPreferences.Editor editor = sSettings.edit();
			int n = ( sFilterFolderList == null ) ? 0: sFilterFolderList.length;
			editor.putInt( PERFS_IGNORE_FOLDER_COUNT + devId, n );
			if ( n > 0 )
			for ( int i = 0; i < n; i++ )
				editor.putString( devId + PERFS_IGNORE_FOLDER_PREFIX + i, sFilterFolderList[ i ] );
			
			editor.commit();
		}
	}

	
	/**
	 * Global values are committed first, then the folder list goes under the current device's keys
	 * in its own commit.
	 */
	public static void save()
	{
		if ( sSettings != null ) {
			SharedPreferences.Editor editor = sSettings.edit();
			editor.putBoolean( PERFS_IGNORE_SMALL, sFilterSmall );
			editor.putInt( PERFS_STORAGE_DEVICE, sSelectedDeviceId );
			editor.commit();
			saveFilterList( sSelectedDeviceId );
			
			Log.i( TAG, "save settings.\n" );
		}
	}

	public static DbFileArray getFileList()
	{
		return sFileList;
	}

	public static LruCache<Long, Bitmap> getThumbCache()
	{
		return sCache;
	}

	public static int getSelectedDeviceId()
	{
		return sSelectedDeviceId;
	}

	
	/**
	 * Changes only the field; unlike init, it does not pass the value to sFileList, and it reaches
	 * storage only through save().
	 */
	public static void setFilterSmallContent ( boolean filter )
	{
		sFilterSmall = filter;
	}
	
	public static boolean getFilterSmallContent()
	{
		return sFilterSmall;
	}

	/**
	 * The old device's list is saved before the switch, so changes made through
	 * setFilterFolderList are kept. Ids outside [STORAGE_DEVICE_INTERNAL, STORAGE_DEVICE_COUNT)
	 * are only logged.
	 */
	public static void setSelectedDeviceId(int id)
	{
		if ( ( id >= StorageDevice.STORAGE_DEVICE_INTERNAL ) && ( id < StorageDevice.STORAGE_DEVICE_COUNT ) ) {
			saveFilterList( sSelectedDeviceId );
			sSelectedDeviceId = id;
			changeFilterList( sSelectedDeviceId );
		}
		else
		{
			Log.i( TAG, "Invalid device ID:" + id + ".\n"  );
		}
	}

	public static String[] getFilterFolderList()
	{
		return sFilterFolderList;
	}

	public static void setFilterFolderList( String[] list )
	{
		sFilterFolderList = list;
	}
};
