/*
 * Browses the music files of the selected storage device as a grid of drawn tiles, either for
 * playback or, when the slideshow background-music setting screen starts it for a result, as a
 * picker that previews a track and returns its path. File data comes from the DbFileArray held by
 * SysManager, and the list is loaded again when WmtDBListener broadcasts report database fill
 * phases for the selected device. SmoothGrid pulls counts, sizes and drawing through drawItem and
 * getCount. drawItem asks getThumb, which returns a cached tile or queues a DecodeThumbReq on the
 * decode thread and caches a placeholder, and the finished tile comes back through
 * mDecodeHandlerGrid to refill the cache and repaint that cell. Dialogs and menu items act on the
 * grid's selection or the multi-select map, and playback hands database row ids to a separate
 * player activity.
 */
package com.gartalin.peacock.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.libs.Protect;
import com.gartalin.libs.Util;
import com.gartalin.peacock.util.DbFileArray;
import com.gartalin.peacock.util.ImageDecoder;
import com.gartalin.peacock.util.LruCache;
import com.gartalin.peacock.util.SmoothGrid;
import com.gartalin.peacock.util.StorageDatabase;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.WmtDBListener;
import com.gartalin.peacock.util.WorkReq;
import com.gartalin.peacock.util.WorkReqCanceller;
import com.gartalin.peacock.util.WorkThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainGallery extends Activity implements SmoothGrid.Supplier {
	public static final String DB_SERVICE_STRING = "com.gartalin.wmtdbservice.WMTDBSERVICE";
	
	/**
	 * Extra keys put on the ACTION_VIEW intent built in startPlayList: the play-all flag, the path
	 * list, the repeat flag and the starting index.
	 */
	private static final String VIDEO_PLAY_ALL = "android.intent.wmt_extra.video_play_all";
	private static final String VIDEO_LIST = "android.intent.wmt_extra.video_list";
	private static final String VIDEO_REPEAT = "android.intent.wmt_extra.video_repeat";
	private static final String VIDEO_CURRENT = "android.intent.wmt_extra.video_current";

	/**
	 * Option menu item ids, all added in the single group MENU_GROUP_NONE and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_GROUP_NONE = 0;
	private static final int MENU_ID_STORAGE_DEVICE = 1008;
	private static final int MENU_ID_REFRESH_DATABASE = 1007;
	private static final int MENU_ID_FILTER_FOLDER = 1006;
	private static final int MENU_ID_FILTER_SMALL = 1005;
	private static final int MENU_ID_SLIDESHOW = 1004;
	private static final int MENU_ID_FILMSTRIP = 1001;
	private static final int MENU_ID_ABOUT = 1010;
	private static final int MENU_ID_SLIDESHOW_DURATION = 1009;
	
	/**
	 * Sort ids matched in onOptionsItemSelected; a change of sort type moves the grid back to its
	 * first item.
	 */
	private static final int MENU_ID_SORT_BY_NAME = 2001;
	private static final int MENU_ID_SORT_BY_DATE = 2002;
	private static final int MENU_ID_SORT_BY_COLOR = 2003;

	/**
	 * Browse-mode tile size for 800x480 and unknown screens; onCreate picks other heights for
	 * other screen sizes, and itemWidth and itemHeight report the chosen pair to the grid.
	 */
	public static final int ITEM_HEIGHT = 206;
	public static final int ITEM_WIDTH = 267;
	/**
	 * Picker-mode tile width and the picker height used on 800x480 and unknown screens; picker
	 * tiles hold one wide text row.
	 */
	public static final int ITEM_WIDTH_S = 400;
	public static final int ITEM_HEIGHT_S = 103;
	/**
	 * Target box for decoded cover art; getThumb derives the decode sample size from the plain
	 * pair in browse mode and from the _S pair in picker mode.
	 */
	public static final int THUMB_WIDTH = 160;
	public static final int THUMB_HEIGHT = 120;
	public static final int THUMB_WIDTH_S = 80;
	public static final int THUMB_HEIGHT_S = 60;
	
	public static final String TAG = "Music MainGallery";
	
	/**
	 * Set in every onCreate that passes the check and kept static, so it holds the resources of
	 * the most recently created instance.
	 */
	public static Resources sResources;

	/**
	 * Built in onCreate; it stays null when onCreate finishes early, which is what onDestroy
	 * tests.
	 */
	SmoothGrid mGrid;
	TextView mFileNotify;
	ImageButton mBtnOption, mBtnMultiSelect, mBtnStorage;
	
	/////////////////////////////////////////////////////////////////////
	private int mItemWidth = -1;
	/**
	 * Tile size for the current screen and mode, chosen once in onCreate before any tile is drawn;
	 * toThumbFormat sizes every tile from it.
	 */
	private int mItemHeight = -1;
	/**
	 * Shared by drawItem on the UI thread and toThumbFormat on the decode thread; the places that
	 * change its colour or style for a fill lock it.
	 */
	Paint mPaint;
	
	/**
	 * Both the file list and the thumbnail cache are fetched from SysManager when the activity
	 * object is built, before onCreate runs.
	 */
	DbFileArray mFileList = SysManager.getFileList();
	/**
	 * Worker that runs each DecodeThumbReq; started in onCreate and told to exit in onDestroy.
	 */
	WorkThread mDecodeThread = new WorkThread();

	/////////////////////////////////////////////////////////////////////
	Bitmap mDummyThumb,mFailedThumb;
	/**
	 * mDummyThumb is the placeholder cached while a decode waits; the item bitmaps are frames
	 * drawn by toThumbFormat and drawItem, loaded per screen size and mode in onCreate.
	 */
	Bitmap mItemBg,mItemNull,mItemDefault;
	Bitmap mItemSelectBox;
	Bitmap mItemChecked;
	Bitmap mCdBmp;
	
	/**
	 * Keyed by database row id, not by grid index; getThumb writes the placeholder and the decode
	 * handler writes the finished tile.
	 */
	LruCache<Long, Bitmap> mCache = SysManager.getThumbCache();       // LRU cache of Bitmap
	
	/**
	 * Grid index to checked flag for multi-select, created in fetchFilelist with room for every
	 * file; null until a non-empty list has been loaded.
	 */
	LruCache<Integer, Boolean> mMultiSelectMap;
	
	/**
	 * In multi-select mode a tap toggles a mark instead of starting playback; bBgMusicSelected is
	 * picker mode, set in onCreate from the calling activity.
	 */
	private boolean mIsMultiSelect;
	private boolean bBgMusicSelected;
	private static final int DIALOG_ID_PLAY_MODE = 0;
	private static final int DIALOG_ID_EFFECT_MODE = 1;
	private static final int DIALOG_ID_STORAGE_DEVICE = 2;
	private static final int DIALOG_ID_SLIDESHOW_DURATION = 3;
	private static final int DIALOG_ID_FILTER_FOLDER = 4;

	private static final int DIALOG_ID_DELETE_FILE = 5;

	private static final int DIALOG_ID_OPTIONS = 6;
	private static final int DIALOG_ID_ABOUT = 7;
	private static final int DIALOG_ID_PROPERTIES = 8;
	/**
	 * Positions in R.array.options_list, matched against the tapped index in the options dialog.
	 */
	private static final int OPTION_TYPE_PLAY = 0;
	private static final int OPTION_TYPE_DELETE = 1;
	private static final int OPTION_TYPE_PROPERTIES = 2;

	/**
	 * Message.what of a finished thumbnail, sent by DecodeThumbReq.execute.
	 */
	private static final int HANDLER_ID_DECODE_THUMB = 1000;
	
	/**
	 * SELECTED_MUSIC is the result extra that carries the picked file's path; the other three are
	 * bundle keys of the playback intent built in startPlayRowIdList.
	 */
	private static final String SELECTED_MUSIC = "music_selected";
	private static final String PLAYLIST = "playlist";
	private static final String PLAYLISTDIR = "playlistdir";
	private static final String PLAYPOSITION = "playposition";
	
	/**
	 * Paths and row ids of the tracks to play, cleared and refilled before each playback request.
	 */
	private ArrayList<String> mMediaList = new ArrayList<String>();
	private ArrayList<Integer> mMediaRowIdList = new ArrayList<Integer>();


	/**
	 * Preview delay timer in picker mode; null when no preview is pending, which ListenMusic and
	 * stopMusicListening both test.
	 */
	Timer mTimer = null;
	/**
	 * mDBLocked is set by a database file broadcast for the selected device and decides what fill
	 * start does; mDrawNull keeps every cell empty until the first fill end; mIsDbIdle gates the
	 * refresh menu item.
	 */
	private boolean mDBLocked = false;
	private boolean mDrawNull = true;
	private boolean mIsDbIdle = false;
	/**
	 * Runs on the Timer thread once a second after a one-second delay: once WmtDBListener reports
	 * a socket, it asks for the database state once, cancels its own timer and leaves
	 * mTimerGetState null.
	 */
	public class GetState extends TimerTask {
		public void run(){
			if(WmtDBListener.sockEstablished()){
				WmtDBListener.pollState();
				mTimerGetState.cancel();
				mTimerGetState = null;
			}
		}
	}
	/**
	 * Scheduled in onCreate; onDestroy cancels it if it has not already cancelled itself.
	 */
	Timer mTimerGetState = new Timer();
	
	
	/**
	 * One-shot preview run by mTimer; it plays the file the grid has selected when it fires, not
	 * the one selected at the time of the tap.
	 */
	public class ListenMusic extends TimerTask {
		public void run() {
			//1.cancel the task to avoid call many times
			if(mTimer != null){
				// Cancelling and clearing mTimer makes the task run only once; a null timer means
				// stopMusicListening already ran, so no preview starts.
				synchronized (mTimer) {
					mTimer.cancel();
					mTimer = null;
				}
			}else{
				return;
			}

			//2.stop the music player service before previewing the selected file
			synchronized (MainGallery.this) {
				// The activity lock keeps this sequence and stopMusicListening from interleaving
				// on the shared player. Any active music stream, from this app or another, sends a
				// stop command to the music player service so the preview does not play over it.
				if (isMusicPlaying()) {
					Intent i = new Intent();
					ComponentName className = new ComponentName(
							"com.gartalin.MusicPlayer",
							"com.gartalin.MusicPlayer.MusicPlayService");
					i.setComponent(className);
					i.putExtra("command", "stop");
					startService(i);
				}

				// Only one preview player exists, held in SysManager.sMediaPlayer; the previous
				// one is stopped and released before a new one replaces it.
				MediaPlayer mp = SysManager.sMediaPlayer;

				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
					mp.release();
					SysManager.sMediaPlayer = null;
				}

				try {
					// MediaPlayer.create returns null when the file cannot be prepared; then
					// nothing plays and the shared field stays null.
					mp = MediaPlayer.create(
							MainGallery.this,
							Uri.fromFile(new File(mFileList
									.getFileFullPath(mGrid.getSelected()))));

					SysManager.sMediaPlayer = mp;
					if (mp != null) {
						mp.setLooping(false);
						mp.start();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True when AudioManager reports music active in any app; false when the service is
	 * unavailable.
	 */
	boolean isMusicPlaying() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			return am.isMusicActive();
		}
		return false;
	}
	
	/**
	 * Recycles each tile bitmap that onCreate loaded; onDestroy calls it after telling the decode
	 * thread to exit, since decode requests draw these bitmaps.
	 */
	void recycleBmp(){
		if(mDummyThumb != null ){
			mDummyThumb.recycle();
		}
		if(mFailedThumb != null ){
			mFailedThumb.recycle();
		}
		if(mItemBg != null ){
			mItemBg.recycle();
		}
		if(mItemNull != null ){
			mItemNull.recycle();
		}
		if(mItemDefault != null){
			mItemDefault.recycle();
		}
		if(mItemSelectBox != null){
			mItemSelectBox.recycle();
		}
		if(mItemChecked != null){
			mItemChecked.recycle();
		}
		if(mCdBmp != null){
			mCdBmp.recycle();
		}
	}
	
	/**
	 * Cancels a pending preview and stops and releases the shared player; called from the picker
	 * dialog buttons, its cancel listener and onStop. The outer lock matches the one in
	 * ListenMusic.
	 */
	void stopMusicListening() {
		synchronized (this) {
			if (mTimer != null) {
				synchronized (mTimer) {
					mTimer.cancel();
					mTimer = null;
				}
			}

			MediaPlayer mp = SysManager.sMediaPlayer;
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
				}
				mp.release();
				SysManager.sMediaPlayer = null;
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// When the check fails, finish() is called and none of the fields below are set up, so
		// onDestroy leaves them alone.
		final boolean bVerify = Protect.verify();
		if(!bVerify) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.main);
	
			// getCallingActivity is non-null only when the activity was started for a result, and
			// picker mode is chosen only for the slideshow background-music setting caller.
			ComponentName cn = getCallingActivity();
	
			if (cn != null && cn.getClassName().equals("com.gartalin.peacock.photo.gallery.SlideshowBgMusicSetting") )
			{
				Log.d(TAG, cn.getClassName());
				bBgMusicSelected = true;
			}
	
				// Tile sizes come from exact screen sizes: 800x480 gives 267x206, 800 or 1024 by
				// 600 gives 267x266, 1024x768 gives 265x233, 1024x576 gives 267x254, and any other
				// size 267x206. Picker mode uses width 400 with heights 103, 133, 116, 127 and
				// 103, and its branches load no frame bitmaps.
				final Display display = getWindowManager().getDefaultDisplay();
				final int w = display.getWidth();
				final int h = display.getHeight();
	
				sResources = getResources();
				if ((w == 800) && (h == 480)) {
						if (!bBgMusicSelected) {
								mItemWidth = ITEM_WIDTH;
								mItemHeight = ITEM_HEIGHT;
	
								mItemDefault = BitmapFactory.decodeResource(sResources, R.drawable.music_item_default);
								mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.music_item_null);
								mItemBg = BitmapFactory.decodeResource(sResources,R.drawable.music_item_bg);
						} else {
								mItemWidth = ITEM_WIDTH_S;
								mItemHeight = ITEM_HEIGHT_S;
						}
				} else if ( (((w == 800) || (w == 1024)) && (h == 600))) {
						if (!bBgMusicSelected) {
								mItemWidth = ITEM_WIDTH;
								mItemHeight = 266;
	
								mItemDefault = BitmapFactory.decodeResource(sResources, R.drawable.music_item_default_600);
								mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.music_item_null_600);
								mItemBg = BitmapFactory.decodeResource(sResources,R.drawable.music_item_bg_600);
						} else {
								mItemWidth = ITEM_WIDTH_S;
								mItemHeight = 133;
						}
				} else if ((w == 1024) && (h == 768)) {
						if (!bBgMusicSelected) {
								mItemWidth = 265;
								mItemHeight = 233;
	
								mItemDefault = BitmapFactory.decodeResource(sResources, R.drawable.music_item_default_768);
								mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.music_item_null_768);
								mItemBg = BitmapFactory.decodeResource(sResources,R.drawable.music_item_bg_768);
						} else {
								mItemWidth = ITEM_WIDTH_S;
								mItemHeight = 116;
						}
				} else if ((w == 1024) && (h == 576)) {
						if (!bBgMusicSelected) {
								mItemWidth = ITEM_WIDTH;
								mItemHeight = 254;
	
								mItemDefault = BitmapFactory.decodeResource(sResources, R.drawable.music_item_default_576);
								mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.music_item_null_576);
								mItemBg = BitmapFactory.decodeResource(sResources,R.drawable.music_item_bg_576);
						} else {
								mItemWidth = ITEM_WIDTH_S;
								mItemHeight = 127;
						}
				} else {
						if (!bBgMusicSelected) {
								mItemWidth = ITEM_WIDTH;
								mItemHeight = ITEM_HEIGHT;
	
								mItemDefault = BitmapFactory.decodeResource(sResources, R.drawable.music_item_default);
								mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.music_item_null);
								mItemBg = BitmapFactory.decodeResource(sResources,R.drawable.music_item_bg);
						} else {
								mItemWidth = ITEM_WIDTH_S;
								mItemHeight = ITEM_HEIGHT_S;
						}
				}
	
	
				// No picker branch above loads mItemNull, so the small empty tile and the default
				// disc art are loaded here; mCdBmp is set only on this path and drawn only in
				// picker tiles.
				if ((mItemNull == null) && bBgMusicSelected) {
						mItemNull = BitmapFactory.decodeResource(sResources, R.drawable.music_item_null_s);
						mCdBmp = BitmapFactory.decodeResource(sResources, R.drawable.thumb_default);
				}
				//////////////////
	
				SysManager.init(this);
	
				// Anti-aliased fill paint shared by toThumbFormat and drawItem.
				mPaint = new Paint();
				mPaint.setAntiAlias( true );
				mPaint.setStyle(Paint.Style.FILL);
		
				mGrid = new SmoothGrid( this );
		
				// The grid gets its counts, tile sizes and drawing from this activity through
				// SmoothGrid.Supplier.
				mGrid.setSupplier( this );
				mGrid.setLoopFocus( true );
		
				// The selection frame, check mark and error art are used in both modes.
				// mDummyThumb below has to be built after mItemWidth and mItemHeight are set,
				// because toThumbFormat sizes the tile from them; it becomes the 'generating' tile
				// that getThumb caches while a real decode waits.
				mItemSelectBox = BitmapFactory.decodeResource(sResources, R.drawable.frame_hand);
				mItemChecked = BitmapFactory.decodeResource(sResources, R.drawable.checked);
				mFailedThumb = BitmapFactory.decodeResource(sResources, R.drawable.thumb_error);
				
				//////////////////
				/*
				 *	String sTitle, String sArtist, String sAlbum
				 */
				mDummyThumb = toThumbFormat(0, BitmapFactory.decodeResource(sResources, R.drawable.thumb_default),	(String)getText(R.string.generating),"","",0);
		
		
				mBtnOption = (ImageButton) findViewById(R.id.btnOption);
				mBtnMultiSelect = (ImageButton) findViewById(R.id.btnMultiSelect);
				mBtnStorage = (ImageButton) findViewById(R.id.btnStorage);
				mFileNotify = (TextView)findViewById(R.id.FileNotifyText);
	
				// The picker needs only the storage button, so options and multi-select are
				// hidden.
				if (bBgMusicSelected) {
						mBtnOption.setVisibility(View.GONE);
						mBtnMultiSelect.setVisibility(View.GONE);
				}
		
				RelativeLayout lytTree = (RelativeLayout) findViewById( R.id.RelativeLayout01 );
		
				// The grid fills the space under the option bar.
				RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
				lpGrid.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lpGrid.addRule(RelativeLayout.BELOW,R.id.optionBar);
				lytTree.addView( mGrid, lpGrid );
		
				// Brought in front of the grid that was added just above.
				mProgressBar = (ProgressBar)findViewById(R.id.ProgressBar01);
				mProgressBar.bringToFront();
				
				// Started before the grid can draw a cell that queues a decode request.
				mDecodeThread.start();
		
				// The receiver is in place before the database listener starts and before the
				// state poll is scheduled. onCreate loads no files itself: the list first fills
				// when a fill broadcast calls storageDeviceChange.
				dbStatusReceiver(true);
				WmtDBListener.startWithContent(this);
				setupListener();
				mTimerGetState.schedule(new GetState(), 1000, 1000);
				
				updateIcons();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		
	    // In picker mode, when the first entry of the recent task list (at most 12 are asked for)
	    // has the home launcher as its base class, the picker finishes.
	    if (bBgMusicSelected) {  
	    		
	        String homeStr = "com.android.launcher.Launcher";
	        
	        Log.i(TAG, "*****************PAUSE\n");	    	    
	    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);    	    	
	            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks( 12, 0 );
	    		
	            recentTasks.size(); 
	            
		        for(int i=0; i< 1; ++i){
		        	ActivityManager.RecentTaskInfo info = recentTasks.get(i);	
		        	final Intent intent = new Intent(info.baseIntent);
		        	{
		        		Log.i(TAG, "========" + intent.getComponent().getPackageName()+" "+intent.getComponent().getClassName());
		        		if( homeStr.equals(intent.getComponent().getClassName()) )
		    			{
							finish();	
			    			return;
		    			}	
		        	}        	
		        }
	    			
	    }
	}
	

	protected void onResume()
	{
		Log.i(TAG, "onResume\n");	
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy\n");
		super.onDestroy();
		if( mGrid == null )
			return;
		
		// The decode thread is told to exit before the tile bitmaps are recycled, because its
		// requests draw them.
		mDecodeThread.doExit();
		mDecodeThread = null;
		
		recycleBmp();
		
		// Ends the file list, clears the thumbnail cache and resets the grid, without loading
		// anything.
		storageDeviceChange( false );
		WmtDBListener.stop();
		// The state poll goes with the connection, even when the socket never came up.
		Timer timerGetState = mTimerGetState;
		if( timerGetState != null )
			timerGetState.cancel();
		// The receiver is removed after the listener it hears from has been stopped.
		dbStatusReceiver( false );
		SysManager.save();
		
		System.gc();    
		
	}

	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop\n");
	    // In picker mode leaving the screen stops any preview and cancels a pending one.
	    if (bBgMusicSelected){                 
	      stopMusicListening();
	    }
	    
		super.onStop();
	}

	@Override
	public void onLowMemory()
	{
		Log.i(TAG, "onLowMemory\n");
		// Only cached tiles are dropped; visible cells queue fresh decodes on their next draw
		// through getThumb.
		mCache.clear();
		super.onLowMemory();
	}

	public void fetchFilelist( boolean rebuild ) {
		// The SD card shows a warning toast for removed, badly removed or checking external
		// storage, but loading still goes on.
		if( SysManager.getSelectedDeviceId() == StorageDevice.STORAGE_DEVICE_SD )
		{
			String state = Environment.getExternalStorageState();
			if(state.contentEquals(Environment.MEDIA_REMOVED)){
				Toast.makeText(this, R.string.media_removed, Toast.LENGTH_SHORT).show();
			}else if(state.contentEquals(Environment.MEDIA_BAD_REMOVAL)){
				Toast.makeText(this, R.string.media_bad_removal, Toast.LENGTH_SHORT).show();
			}else if(state.contentEquals(Environment.MEDIA_CHECKING)){
				Toast.makeText(this, R.string.media_checking, Toast.LENGTH_SHORT).show();
			}
		}
		
		// A rebuild ends the list and clears its exclusions, then takes a start path and one
		// excluded path from the launching intent's 'path' and 'ignore' extras, and excludes each
		// folder in the saved filter list. Without rebuild only init and the steps after it run.
		if(rebuild)
		{
		    mFileList.term();
		    mFileList.resetExcludePath();
		    
		    Intent intent = getIntent();
		    if( intent != null )
		    {
		        Bundle extra = intent.getExtras();
		        if( extra != null )
		        {
		            mFileList.resetPath();
		            // The root path is set again from the selected device only when the intent has
		            // extras, and resetPath runs before it.
		            mFileList.setRootPath( StorageDevice.getDevRootPath( SysManager.getSelectedDeviceId() ) );
		            String tmp = extra.getString("path");
		            if( tmp != null )
		            {
		                mFileList.setSelectedPath( tmp );
		            }
		            tmp = extra.getString( "ignore" );
		            if( tmp != null )
		            {
		                mFileList.addExcludePath( tmp );
		            }
		        }
		    }
		    String[] filter_folder_list = SysManager.getFilterFolderList();
		    if( filter_folder_list != null )
		    {
			    for( int i = 0 ; i < filter_folder_list.length; i++ )
			    {
			        mFileList.addExcludePath( filter_folder_list[i] );
			    }
		    }
		}
		// The files are sorted by name only when init returns 0.
		if( mFileList.init( 2 ) ==  0 )
		{
			mFileList.sortFiles( DbFileArray.SortType.BY_NAME );
		
		}
		
		// A map sized to the file count replaces the old one only for a non-empty list; an empty
		// list keeps the previous map and its marks.
		if(mFileList.getCount() > 0){
			mMultiSelectMap = new LruCache<Integer, Boolean>(mFileList.getCount());
		}
		
		// The 'no files' note shows whenever the list is not ready or is empty.
		if(mFileList.isReady() && mFileList.getCount() > 0){
			mFileNotify.setVisibility(View.GONE);
		}else{
			mFileNotify.setText(R.string.no_files);
			mFileNotify.setVisibility(View.VISIBLE);
		}
		
		updateIcons();
	}

	/**
	 * Points the list at the selected device's root. With fetchFileList true it shows 'searching'
	 * and rebuilds the list; with false it shows 'no files' and ends the list. Either way every
	 * cached tile is dropped and the grid is reset, because both refer to the old content.
	 */
	protected void storageDeviceChange( boolean fetchFileList )
	{
		mFileList.setRootPath( StorageDevice.getDevRootPath( SysManager.getSelectedDeviceId() ) );
		if( fetchFileList )
		{
			mFileNotify.setText(R.string.searching_files);
			mFileNotify.setVisibility(View.VISIBLE);
			fetchFilelist( true );
		}
		else
		{	
			mFileNotify.setText(R.string.no_files);
			mFileNotify.setVisibility(View.VISIBLE);
			mFileList.term();
		}
		mCache.clear();
		mGrid.reset();
	}

	ProgressBar mProgressBar;
	
	BroadcastReceiver mBroadcastReceiver;
	/**
	 * Registers a single receiver with WmtDBListener's default filter, or removes it; enabling
	 * again while one is registered keeps the first.
	 */
	public void dbStatusReceiver( boolean enable )
	{
		if( enable )
		{
			if( mBroadcastReceiver == null )
			{
				mBroadcastReceiver = new BroadcastReceiver
				(){
					@Override
					public void onReceive(Context context, Intent intent){
						String action = intent.getAction();						
						Log.d(TAG + " Receiver", action);
						// A database file broadcast for the selected device marks it locked;
						// mDBLocked is cleared only when the user picks another device in the
						// storage dialog.
						if (action.equals(WmtDBListener.WMTDB_FILENAME_INTERNAL) && SysManager.getSelectedDeviceId() == StorageDevice.STORAGE_DEVICE_INTERNAL){
							mDBLocked = true;
						}else if (action.equals(WmtDBListener.WMTDB_FILENAME_SDCARD) && SysManager.getSelectedDeviceId() == StorageDevice.STORAGE_DEVICE_SD){               
							mDBLocked = true;
						}else if (action.equals(WmtDBListener.WMTDB_FILENAME_UDISK) && SysManager.getSelectedDeviceId() == StorageDevice.STORAGE_DEVICE_USB){               
							mDBLocked = true;
						}                          
						
						// Phase broadcasts carry a device name, found by indexing
						// WMTDB_DEVICE_NAME with the selected device id, so device ids must stay
						// valid indices into that array. Only the first phase branch that matches
						// runs.
						if(action.contains(WmtDBListener.WMTDB_SOCKET_CONN) && action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()])){
							Toast.makeText(MainGallery.this, R.string.wmt_db_connect, Toast.LENGTH_SHORT).show();
							mIsDbIdle = false;
						}else if(action.contains(WmtDBListener.WMTDB_SYNC_START) && action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()])){
							Toast.makeText(MainGallery.this, R.string.wmt_db_sync_start, Toast.LENGTH_SHORT).show();
							mIsDbIdle = false;
						}else if(action.contains(WmtDBListener.WMTDB_SYNC_END) && action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()])){
							Toast.makeText(MainGallery.this, R.string.wmt_db_sync_end, Toast.LENGTH_SHORT).show();
						}else if(action.contains(WmtDBListener.WMTDB_FILL_START)){         
							if(action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()])){
								Toast.makeText(MainGallery.this, R.string.wmt_db_fill_start, Toast.LENGTH_SHORT).show();
							}

							if(!mDBLocked){
								if(mProgressBar.getVisibility() == View.VISIBLE){
									mProgressBar.setVisibility(View.GONE);
								}
								if( mFileList == null || mFileList.getCount() <= 0){
									storageDeviceChange( true );
								}
							}else if(mDBLocked){
								mProgressBar.setVisibility(View.VISIBLE);
							}
						}
						else if (action.contains(WmtDBListener.WMTDB_FILL_END) || action.equals(WmtDBListener.WMTDB_FILL_END) ){
							mDrawNull = false;
							// when connect/refresh peacock db, remove ProgressBar
							if(mProgressBar.getVisibility() == View.VISIBLE ){
								mProgressBar.setVisibility(View.GONE);
							}
							
							if(action.contains(WmtDBListener.WMTDB_DEVICE_NAME[SysManager.getSelectedDeviceId()])){
								mIsDbIdle = true;
								storageDeviceChange( true );
								Toast.makeText(MainGallery.this, R.string.wmt_db_fill_end, Toast.LENGTH_SHORT).show();
							}else if(action.equals(WmtDBListener.WMTDB_FILL_END)){
								mIsDbIdle = true;
								storageDeviceChange( true );
								Toast.makeText(MainGallery.this, R.string.wmt_db_fill_end, Toast.LENGTH_SHORT).show();
							}
							
						}
						
						// SD card media events count only while the SD device is selected; a bad
						// removal also empties the list, while a plain removal only marks the
						// database busy.
						if( SysManager.getSelectedDeviceId() == StorageDevice.STORAGE_DEVICE_SD)
						{
							if(action.equals(Intent.ACTION_MEDIA_REMOVED)){
								mIsDbIdle = false;
								
								Toast.makeText(MainGallery.this, R.string.media_removed, Toast.LENGTH_SHORT).show();
							}else if(action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)){
								mIsDbIdle = false;
								storageDeviceChange( false );

								Toast.makeText(MainGallery.this, R.string.media_bad_removal, Toast.LENGTH_SHORT).show();
							}else if(action.equals(Intent.ACTION_MEDIA_MOUNTED)){
								Toast.makeText(MainGallery.this, R.string.media_mounted, Toast.LENGTH_SHORT).show();
							}
						}
					}
				};   
				// No handler is passed, so onReceive runs on the main thread and may touch views
				// directly.
				IntentFilter filter = WmtDBListener.getDefaultFilter();
				registerReceiver( mBroadcastReceiver, filter, null, null );	
				Log.i(TAG, " registerReceiver\n");
				
			}
		}
		else
		{
			if( mBroadcastReceiver != null )
			{
				unregisterReceiver( mBroadcastReceiver );
			}
			// Cleared even when nothing was registered, so a later enable builds a new receiver.
			mBroadcastReceiver = null;
			Log.i(TAG, " unregisterReceiver\n");
		}
	}
	
	/////////////////////////////////////////////////////
	/////////////////////////////////////////////////////
	/////////////////////////////////////////////////////
	Handler mDecodeHandlerGrid = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage( msg );
			// Created with the activity on the main thread, so tiles finished on the decode thread
			// are cached and repainted on the UI thread; arg1 carries the row id and arg2 the grid
			// index.
			if( msg.what == HANDLER_ID_DECODE_THUMB )
			{
				Bitmap bmp = (Bitmap)msg.obj;

				mCache.put( (long)msg.arg1, bmp );
				mGrid.invalidateItem( msg.arg2 );
			}
		}
	};

	/**
	 * Returns the cached tile for the file at a grid index, or queues a decode and returns the
	 * placeholder; drawItem calls it for each visible cell.
	 */
	public Bitmap getThumb( int gridIndex )
	{
		Long rowId = mFileList.getFileRowId( gridIndex );
		Bitmap bmp = mCache.get( rowId );
		if( bmp == null )
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			byte[] encoded = mFileList.getThumbData( gridIndex );
			if( encoded != null )
			{
				// A bounds-only pass reads the image size without pixels, and the sample size is
				// the smaller of the rounded-up ratios to the thumbnail box. A 640x480 cover gives
				// ratios 4 and 4, so 4 and a 160x120 target; a 320x480 cover gives min(2, 4) = 2
				// and a 160x240 target. The smaller ratio keeps the image at least as large as the
				// box in one direction.
				options.inJustDecodeBounds = true;
				Bitmap tem_bmp = BitmapFactory.decodeByteArray( encoded, 0, encoded.length, options);

				int x, y;
				if(!bBgMusicSelected){
					x = ( options.outWidth + THUMB_WIDTH - 1 ) / THUMB_WIDTH;
					y = ( options.outHeight + THUMB_HEIGHT - 1 ) / THUMB_HEIGHT;
				}else{
					x = ( options.outWidth + THUMB_WIDTH_S - 1 ) / THUMB_WIDTH_S;
					y = ( options.outHeight + THUMB_HEIGHT_S - 1 ) / THUMB_HEIGHT_S;
				}
				
				options.inSampleSize = ( x < y ? x : y );
				// An unreadable or zero size gives a ratio of 0, so the sample size is forced up
				// to 1.
				if( options.inSampleSize <= 0 )
					options.inSampleSize = 1;

				options.inJustDecodeBounds = false;

				DecodeThumbReq req = new DecodeThumbReq();
				req.mGridIndex = gridIndex;
				req.mOptions = options;
				// The scaled size is what ImageDecoder.loadMem decodes to on the worker thread.
				req.mWidth = options.outWidth / options.inSampleSize;
				req.mHeight = options.outHeight / options.inSampleSize;
				req.mEncodedData = encoded;
				req.mHandler = mDecodeHandlerGrid;
				req.mRowId = rowId;
				mDecodeThread.addReq( req );
				// A bounds-only decode normally returns no bitmap; anything it does return is
				// recycled.
				if(tem_bmp!=null){
					tem_bmp.recycle();
				}
			}
			else
			{
				// Without thumbnail data the decode thread reads the file itself, and the tile
				// gets the default art when that fails, with the file's text either way.
				DecodeThumbReq req = new DecodeThumbReq();
				req.mGridIndex = gridIndex;
				req.mFileName = mFileList.getFileFullPath( gridIndex );
				req.mHandler = mDecodeHandlerGrid;
				req.mRowId = rowId;
				mDecodeThread.addReq( req );
			}
			// The placeholder is cached under the row id so later draws do not queue the same
			// decode again. The decode thread replaces it through the handler.
			bmp = mDummyThumb;
			mCache.put( rowId, bmp );
		}
		return bmp;
	}
	
	public String playTimeToString( int playtimeInmsec ){
		String m_szPlayTime ="";
		try{
			// The duration is shown as HH:MM:SS in any time zone: 215000 gives 00:03:35.
			m_szPlayTime = String.format("%02d:%02d:%02d", playtimeInmsec / 3600000,
					playtimeInmsec / 60000 % 60, playtimeInmsec / 1000 % 60);
		}catch(Exception e){
			e.printStackTrace();
		}
		return m_szPlayTime;
	}
	

	/**
	 * One thumbnail job for the decode thread: either encoded bytes with a target size, or a file
	 * path, plus the row id and grid index under which the result is filed.
	 */
	public class DecodeThumbReq extends WorkReq implements WorkReqCanceller { 
		public Handler mHandler; 
		public Bitmap mBmp; 
		public byte[] mEncodedData; 
		public int mWidth; 
		public int mHeight; 
		public String mFileName; 
		public BitmapFactory.Options mOptions; 
		public long mRowId = -1; 
		public int mGridIndex = -1; 

        /**
         * Reports the job as cancelled once its cell is no longer visible in the grid.
         */
        @Override
		public boolean isCancelled() { 
			return !mGrid.isItemVisible( mGridIndex ); 
		} 

        /**
         * Stores null under the row id in place of the placeholder that getThumb cached for it.
         */
        @Override
		public void cancel() { 
			mCache.put( mRowId, null ); 
		} 

        /**
         * Runs on the decode thread: decodes the art, draws it into a full tile with the file's
         * metadata and posts the tile to the handler; with a null handler it does nothing.
         */
        @Override
		public void execute() { 
			if( mHandler != null ) 
			{ 
				if( mEncodedData != null ) 
                { 
                    Log.i( "decodeByteArray:", "length=" + mEncodedData.length + " " + mWidth + "x" + mHeight );
                    mBmp = ImageDecoder.loadMem(mEncodedData, 0, mEncodedData.length, mWidth, mHeight); 
                } 
				else 
				{
					Log.i( "ImageMan.loadFile filename:", mFileName + " " + mWidth + "x" + mHeight );
					// On the file path mWidth and mHeight are still 0, as getThumb sets no size
					// for this kind of request.
					mBmp = ImageDecoder.loadFile(mFileName, mWidth, mHeight);
				}
				
				// With no file at the index the text stays empty rather than null, so
				// toThumbFormat draws blank text instead of falling back to the file name.
				int duration = 0;
				String title = "";
				String artist = "";
				String album = "";
				
				StorageDatabase.DbFile file = mFileList.getFileByIndex(mGridIndex);
				if (file != null){
					duration = file.mmInfo.duration;
					title = file.title;
					artist = file.artist;
					album = file.album;
				}
		
				
				// A null decode result still yields a tile, drawn with the default frame or the
				// disc art.
				mBmp = toThumbFormat( mGridIndex, mBmp, title, artist, album, duration );			
				Message msg = new Message(); 
				msg.what = HANDLER_ID_DECODE_THUMB; 
				msg.obj = mBmp; 
				// The row id is narrowed to int for the message and widened back to long in the
				// handler.
				msg.arg1 = (int)mRowId; 
				msg.arg2 = mGridIndex; 
				mHandler.sendMessage( msg ); 
			} 
		} 
	}

	//////////////////////////////////////////////////
	public Bitmap toThumbFormat( int gridIndex, Bitmap bmpSrc, String sTitle, String sArtist, String sAlbum, int duration )
	{
		// Draws a new RGB_565 tile of the current item size on black, then the art and the text.
		// On any exception it returns the source bitmap unchanged, which may be null.
		Bitmap bmp = bmpSrc;
		try{
			// In browse mode the art is centred across the tile width minus the 125-pixel right
			// strip, with its top 163 pixels above the bottom: a 125-wide cover on a 267x206 tile
			// lands at x (267-125-125)/2 = 8, y 43. The text column runs from x 129 to 245.
			final int STRIP_RIGHT = 125;
			int h = mItemHeight;
			int w = mItemWidth;
			Canvas canvas = new Canvas();
			bmp = Bitmap.createBitmap( w, h, Bitmap.Config.RGB_565 );

			canvas.setBitmap(bmp);

			synchronized (mPaint) {
				mPaint.setColor(Color.BLACK);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect( new Rect( 0, 0, bmp.getWidth(), bmp.getHeight() ), mPaint );
			}
			
			if( !bBgMusicSelected ){

				// With art, the mItemBg frame is drawn over it; without art, mItemDefault covers
				// the whole tile instead.
				if(bmpSrc != null){
					canvas.drawBitmap(bmpSrc,(w-STRIP_RIGHT-bmpSrc.getWidth())/2, h-163,mPaint);
					canvas.drawBitmap(mItemBg, 0, 0,mPaint);
				}else{
					canvas.drawBitmap(mItemDefault, 0, 0,mPaint);
				}
				int LEFT_METADATA_X = STRIP_RIGHT+4;
				int RIGHT_METADATA_X = 245;
				int SIZE_X = 14;
				int TOP_METADATA_Y = mItemHeight-126;
				mPaint.setTextSize(SIZE_X);

				// A null title falls back to the file name at the grid index.
				if (sTitle == null) {
					sTitle = mFileList.getFileName(gridIndex);
				}
				if (sTitle != null)
				{			
					mPaint.setColor(Color.WHITE);	
					mPaint.setFakeBoldText(false);
							
					int breakIndex = 0;
					char[] chars = sTitle.toCharArray();
					for (int i = 0; i < 2 && breakIndex < chars.length; ++i)
					{
						// breakText returns how many characters fit in the 116-pixel column, so
						// each pass draws one line and moves past it; the loop stops after two
						// lines or at the end of the text.
						int count = mPaint.breakText(chars, breakIndex, chars.length - breakIndex,
												RIGHT_METADATA_X - LEFT_METADATA_X, null);
						canvas.drawText(chars, breakIndex, count, LEFT_METADATA_X, TOP_METADATA_Y, mPaint);
						breakIndex += count;
						TOP_METADATA_Y += SIZE_X;
					}
					// Text left over after two lines is marked with '...' at x 245.
					if (breakIndex < sTitle.length())
					{
						canvas.drawText("...", RIGHT_METADATA_X, TOP_METADATA_Y, mPaint);
					}
				}
		        
				TOP_METADATA_Y += SIZE_X;
				if (sArtist != null){
					mPaint.setColor(Color.rgb(192,192,192));
					mPaint.setFakeBoldText(true);   //bold
	    	
					int count = mPaint.breakText(sArtist, true,
											RIGHT_METADATA_X - LEFT_METADATA_X, null);
					canvas.drawText(sArtist, 0, count, LEFT_METADATA_X, TOP_METADATA_Y, mPaint);
					if (count < sArtist.length())
					{
						canvas.drawText("...", RIGHT_METADATA_X, TOP_METADATA_Y, mPaint);
					}
				}

				TOP_METADATA_Y += 18;
				if (sAlbum != null){	
					mPaint.setColor(Color.rgb(128,128,128));
					mPaint.setFakeBoldText(false);
	    	
					int breakIndex = 0;
					char[] chars = sAlbum.toCharArray();
					for (int i = 0; i < 2 && breakIndex < chars.length; ++i)
					{
						int count = mPaint.breakText(chars, breakIndex, chars.length - breakIndex,
												RIGHT_METADATA_X - LEFT_METADATA_X, null);
						canvas.drawText(chars, breakIndex, count, LEFT_METADATA_X, TOP_METADATA_Y, mPaint);
						breakIndex += count;
						TOP_METADATA_Y += SIZE_X;
					}
					if (breakIndex < sAlbum.length())
					{
						canvas.drawText("...", RIGHT_METADATA_X, TOP_METADATA_Y, mPaint);
					}
				}
			} else {
				// The picker tile is the empty-tile bitmap, with the art or the disc image at x 10
				// centred vertically, and one 30-pixel outlined title line from x 100 to 390.
				Rect rcDst = new Rect(0, 0, w, h);
				Rect rcSrc = new Rect(0, 0, w, h);
		
				synchronized (mPaint) {
		
					canvas.drawBitmap(mItemNull, rcSrc, rcDst, mPaint);
	
					if (bmpSrc != null) {
						canvas.drawBitmap(bmpSrc, 10, (h - bmpSrc.getHeight()) / 2, mPaint);
					} else {
						canvas.drawBitmap(mCdBmp, 10, (h - mCdBmp.getHeight()) / 2, mPaint);
					}
		
					// The fallback title drops the file extension: 'song.mp3' becomes 'song'.
					if (sTitle == null) {
						sTitle = mFileList.getFileName(gridIndex);
						int pos = sTitle.lastIndexOf('.');
						if (pos != -1) {
							sTitle = sTitle.substring(0, pos);
					}
				}
	
				int SIZE_X = 30;
				mPaint.setTextSize(SIZE_X);
				// 由平日空心的字
				mPaint.setStyle(Paint.Style.STROKE);
				// 设置字的颜色
				mPaint.setColor(Color.WHITE);
	
				// 开始计算字的位置
				char[] chars = sTitle.toCharArray();
				int breakIndex = 0;
				int LEFT_METADATA_X = 100;
				int RIGHT_METADATA_X = 390;
				// The line is centred vertically: on a 103-high tile TOP is 36 and the text sits
				// on baseline 66.
				int TOP_METADATA_Y = (h - SIZE_X)/2;
				int count = mPaint.breakText(chars, breakIndex, chars.length
						- breakIndex, RIGHT_METADATA_X - LEFT_METADATA_X, null);
				canvas.drawText(chars, breakIndex, count, LEFT_METADATA_X,
						TOP_METADATA_Y + SIZE_X, mPaint);
				breakIndex += count;
					
				// A title wider than 290 pixels is cut and followed by '...' at x 390.
				if (breakIndex < chars.length) {
					canvas.drawText("...", RIGHT_METADATA_X, TOP_METADATA_Y + SIZE_X, mPaint);
				}
	
			}
			}
		}catch(Exception e){
			e.printStackTrace();
			bmp = bmpSrc;
		}
		return bmp;
	}

	/*
	 *	返回存储设备的图标。
	 */	
	protected int getCurStorageIconId()
	{
		// Maps the selected device id to its icon resource; any unknown id gets the
		// internal-storage icon.
		int id = SysManager.getSelectedDeviceId();
		if( id == StorageDevice.STORAGE_DEVICE_INTERNAL )
		{
			id = R.drawable.storage_device_internal;
		}
		else if( id == StorageDevice.STORAGE_DEVICE_SD )
		{
			id = R.drawable.storage_device_sd;
		}
		else if( id == StorageDevice.STORAGE_DEVICE_USB )
		{
			id = R.drawable.storage_device_udisk;
		}
		else
			id = R.drawable.storage_device_internal;
		
		return id;
	}

	/*
	 *	更新图标状态
	 */
	protected void updateIcons(){
		//存储设备
		mBtnStorage.setImageResource( getCurStorageIconId() );
		
		// The multi-select button shows its enabled icon while multi-select is on.
		if(mIsMultiSelect)
			mBtnMultiSelect.setImageResource(R.drawable.multi_select_enable);
		else 
			mBtnMultiSelect.setImageResource(R.drawable.multi_select);
	}
	
	/*
	 *	返回某个文件的描述信息。
	 */
	protected String genMusicMessage( int index )
	{
		// Builds the properties text: title, artist and album, duration as HH:MM:SS, year, genre
		// and modification time in the local format, with modTime read as seconds, hence the
		// factor of 1000. An index with no file gives the 'unknown' string.
		String msg ="";
		StorageDatabase.DbFile file = mFileList.getFileByIndex( index );
		if( file == null )
		{
			msg = (String) getText( R.string.unknown );
		}
		else{
			msg += "-- "+file.title+"\n";
			msg += "-- "+file.artist+" - <"+file.album+">\n";

			msg += "-- "+playTimeToString( file.mmInfo.duration )+"\n";
			msg += "-- "+file.year+"\n";
			msg += "-- "+file.genre+"\n";

			Date d = new Date( file.modTime * 1000L );
			msg += "-- " + d.toLocaleString();
		}
		return msg;
	}
	
	
	/**
	 * Turning multi-select off clears every mark and repaints the grid; turning it on keeps the
	 * existing map.
	 */
	protected void setMultiSelect( boolean enable ){
		mIsMultiSelect = enable;
		updateIcons();
		if(!mIsMultiSelect){
			mGrid.postInvalidate();
			if(mMultiSelectMap != null){
				mMultiSelectMap.clear();
			}
		}
	}

	
	/*
	 *	删除多选文件
	 */
	protected void deleteSelectedFile()
	{
		// In multi-select mode each grid index marked true is deleted; otherwise only the grid's
		// selected file is.
		if(mIsMultiSelect){
			for(int i=0; i<mFileList.getCount(); ++i){
				Boolean selected = mMultiSelectMap.get(i);
				if(selected != null && selected){					
					mFileList.deleteFile( i );
				}
			}
		}else{
			mFileList.deleteFile( mGrid.getSelected() );
		}
	}
		
	/*
	 *	生成删除多选文件信息
	 */
	protected String genDelteFileMessage()
	{
		// The confirmation lists the full path of each marked file in multi-select mode, or of the
		// selected file otherwise, and ends with '?'.
		String str = null;
		
		if(mIsMultiSelect)
		{
			String msg = (String)getText( R.string.delete_file_confirm );
				for( int i = 0;					 i < mFileList.getCount();i++ )
				{
					Boolean selected = mMultiSelectMap.get(i);
					if( selected != null  && selected )
					{					
						msg += "\n" + mFileList.getFileFullPath( i );
					}
				}
				msg += "\n ?";
				str = msg;
		}else{
			String file = mFileList.getFileFullPath( mGrid.getSelected() );
			str =  getText( R.string.delete_file_confirm ) + "\n" + file + " ?";
		}
		return str;
	}
	
	protected void setupListener()
	{
		// The storage and option buttons open their dialogs; the multi-select button flips the
		// mode.
		mBtnStorage.setOnClickListener
		(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					showDialog( DIALOG_ID_STORAGE_DEVICE );
				}
			}
		);
		
		mBtnOption.setOnClickListener
		(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					showDialog( DIALOG_ID_OPTIONS );
				}
			}
		);
		
		mBtnMultiSelect.setOnClickListener
		(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					setMultiSelect( !mIsMultiSelect );
				}
			}
		);
	}
	
	/**
	 * Activity keeps each dialog it builds here per id; dialogs whose text depends on the current
	 * selection or folder list are removed before showing, so that this runs again.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		if( id == DIALOG_ID_STORAGE_DEVICE )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.storage_device );
			builder.setTitle( R.string.storage_device );
			// List positions are device ids: the checked position becomes the new device id, and
			// onPrepareDialog checks the position of the current id.
			builder.setSingleChoiceItems( R.array.storage_device_list, 0, null );
			builder.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener(){
                @Override
				public void onClick( DialogInterface dialog, int whichButton ) {
                	AlertDialog d = (AlertDialog)dialog;
                	int curDeviceId = SysManager.getSelectedDeviceId();
                	int newDeviceId = d.getListView().getCheckedItemPosition();

                	// Picking another device clears the lock flag, stores the id, asks
                	// WmtDBListener for that device's database and polls its state, and empties
                	// the list; the list reloads when the fill broadcasts arrive, with the
                	// progress bar shown meanwhile.
                	if( newDeviceId != curDeviceId ) 
                	{
                		mDBLocked = false;
                		SysManager.setSelectedDeviceId( newDeviceId );
                		WmtDBListener.getDeviceDB();
                		storageDeviceChange( false );
                		updateIcons();
                		WmtDBListener.pollState();
                		
                		if(mProgressBar.getVisibility() == View.GONE){
                			mProgressBar.setVisibility(View.VISIBLE);
                		}
                	}
                }
			});
			builder.setNegativeButton( R.string.dialog_cancel, null );
			dialog = builder.create();
		}
		else if( id == DIALOG_ID_FILTER_FOLDER )
		{
			//dirname array,contain first choice "Select All"
			if( !mFileList.isReady() )
				return null;
			// Returning null here shows no dialog: that happens while the list is not ready, and,
			// after a 'no files' toast, when there are no folders.
			int countTotal = mFileList.getDirCount();
			if(countTotal <= 0){
				Toast.makeText(this, R.string.no_files, Toast.LENGTH_SHORT).show();
				return null;
			}
			// Entry 0 is the select or clear all toggle and entry i is folder i-1 with a leading
			// '/'; a folder without a name shows as a blank entry.
			String[] dirlist = new String[countTotal + 1];
			String title_select_all = "------------------" + getText( R.string.select_clear_all ) + "------------------";
			dirlist[0] = title_select_all;
			//for dbPath
			for(int i=0; i<countTotal; ++i){
				StorageDatabase.DbPath dbPath = mFileList.getDirByArrayIndex(i);
				if( dbPath != null && dbPath.name != null ){
					//first char is '/'
					dirlist[i + 1] = "/"+dbPath.name;
				}else{
					dirlist[i + 1] = "";
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.storage_device );
			builder.setTitle( R.string.filter_folder );
			//multi select list
			builder.setMultiChoiceItems( dirlist, null, new DialogInterface.OnMultiChoiceClickListener(){
				public void onClick( DialogInterface dialog, int which, boolean isChecked )
				{
					// Checking or unchecking entry 0 gives every folder entry the same state.
					if( which == 0 ){//first item is selectedAll
						ListView l = ((AlertDialog) dialog).getListView();
						int count = l.getCount();
						for( int i = 1; i < count; i++ )
						{
							l.setItemChecked( i, isChecked );
						}
					}
				}
			});
			
			builder.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener(){
                @Override
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// Unchecked folders become the excluded list, stored without the leading '/';
					// with nothing unchecked the saved list is null. The list is then rebuilt with
					// the new exclusions.
					ListView l = ((AlertDialog) dialog).getListView();
					List<String> filter_folder_array = new ArrayList<String>();
					mFileList.resetExcludePath();
					for( int i = 1; i < l.getCount(); i++ )
					{
						if( !l.isItemChecked( i ) )
						{
							StorageDatabase.DbPath dbPath = mFileList.getDirByArrayIndex( i - 1 );
							if( dbPath != null )
							{
								filter_folder_array.add( dbPath.name );
							}
						}
					}
					String[] filter_folder_list = null;
					if( filter_folder_array.size() > 0 )
					{
						filter_folder_list = new String[filter_folder_array.size()]; 
						filter_folder_array.toArray( filter_folder_list );
					}
					
					SysManager.setFilterFolderList( filter_folder_list );
					storageDeviceChange( true );//刷新文件列表。
				}
			}
			);
			builder.setNegativeButton( R.string.dialog_cancel, null );
			dialog = builder.create();
		}
		else if( id == DIALOG_ID_DELETE_FILE )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.notice );
			builder.setTitle( R.string.delete_file );
			// The message is fixed when the dialog is built, which is why the options handler
			// removes this dialog before each show.
			builder.setMessage( genDelteFileMessage() );
			builder.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener(){
                @Override
				public void onClick(DialogInterface dialog, int whichButton){
					deleteSelectedFile();
					Toast.makeText( MainGallery.this, R.string.file_delete, Toast.LENGTH_LONG ).show();
				}
			});
			builder.setNegativeButton( R.string.dialog_cancel, null );
			dialog = builder.create();
		}
		else if( id == DIALOG_ID_OPTIONS )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.options );
			builder.setIcon( R.drawable.option );
			builder.setItems( R.array.options_list, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					switch( which )
					{
					// Multi-select play gathers every key marked true, in key-set order, and
					// starts the player at the first of them; if none is marked nothing starts.
					// Single mode goes through onSelect, which plays the whole list from the
					// selected file.
					case OPTION_TYPE_PLAY:
						if(mIsMultiSelect) {
							// 1.prepare file list
							// 2.showUI to play

							if (mFileList.isReady()
									&& mMultiSelectMap != null) {

								mMediaList.clear();
								mMediaRowIdList.clear();

								// Play Selected Items.
								Set<Integer> keys = mMultiSelectMap.keySet();

								if(keys != null && keys.size()>0){
								    Integer[] arrKeys = new Integer[keys.size()];
								    keys.toArray(arrKeys);
								    
								    for(int i=0;i<keys.size();++i){									
								    	Boolean isSelected = mMultiSelectMap.get(arrKeys[i]);

								    	if (isSelected){
								    		mMediaList.add( mFileList.getFileFullPath(arrKeys[i]) );
								    		mMediaRowIdList.add( (int)mFileList.getFileByIndex(arrKeys[i]).rowId );
								    	}
								    }
								}
								
								if(mMediaList.size() > 0){
									startPlayRowIdList(mMediaRowIdList, 0, true, true);
								}
							}
						}else{
							MainGallery.this.onSelect( mGrid.getSelected() );
						}										
						break;
					case OPTION_TYPE_DELETE:
						if( mFileList != null && mFileList.getCount() > 0 )
						{
							// Removing first makes onCreateDialog rebuild the text for the current
							// selection.
							removeDialog( DIALOG_ID_DELETE_FILE );
							showDialog( DIALOG_ID_DELETE_FILE );
						}
						break;
					case OPTION_TYPE_PROPERTIES:
						if(mFileList != null && mFileList.getCount() > 0){
							removeDialog(DIALOG_ID_PROPERTIES);
							showDialog(DIALOG_ID_PROPERTIES);
						}
						break;
					default:
						break;
					}
				}
			} );
			dialog = builder.create();
		}
		else if( id == DIALOG_ID_ABOUT )
		{
			// Shows the package version name, or 'unknown' when the package lookup fails.
			String msg = (String)getText( R.string.version ) + ":";
			String ver = (String)getText( R.string.unknown );
			try
			{
				PackageManager pm = getPackageManager();
				String packageName = getPackageName();
				PackageInfo info = pm.getPackageInfo( packageName, 0 );
				ver = info.versionName;
			}
			catch( PackageManager.NameNotFoundException e )
			{  
				e.printStackTrace();  
			}
			msg += ver;
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.app_name );
			builder.setIcon( R.drawable.icon );
			builder.setMessage( msg );
			builder.setPositiveButton( R.string.dialog_ok, null );
			builder.setNegativeButton( R.string.dialog_cancel, null );
			dialog = builder.create();
		}
		else if( id == DIALOG_ID_PROPERTIES )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			int index = mGrid.getSelected();

			// The title is the selected file's path and the body is genMusicMessage for it.
			builder.setTitle( mFileList.getFileFullPath( index ) );
			builder.setMessage( genMusicMessage( index ) );
			builder.setPositiveButton( R.string.dialog_ok, null );
			builder.setNegativeButton( R.string.dialog_cancel, null );
			dialog = builder.create();
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		// Runs before every show: the storage dialog gets the current device icon and has the
		// current device checked.
		if( id == DIALOG_ID_STORAGE_DEVICE )
		{
			AlertDialog d = (AlertDialog) dialog;
			d.setIcon( getCurStorageIconId() );
			d.getListView().setItemChecked( SysManager.getSelectedDeviceId(), true );
		}
		else if( id == DIALOG_ID_FILTER_FOLDER )
		{
			// Every entry is checked first, then each folder found in the saved filter list is
			// unchecked, and entry 0 stays checked either way. With folders music and podcasts and
			// a saved list holding podcasts, /music is checked and /podcasts is not.
			ListView l = ((AlertDialog) dialog).getListView();
			int count = l.getCount();
			String[] dirFilterList = SysManager.getFilterFolderList();
			if( count > 0 )
			{
				l.setItemChecked( 0, true );
				count -= 1;
				for( int i = 1; i < count+1; i++ )
				{
					StorageDatabase.DbPath dbPath = mFileList.getDirByArrayIndex( i - 1 );
					l.setItemChecked( i, true );
					if( dbPath != null && dbPath.name != null && dirFilterList != null ){
						for(int j=0; j<dirFilterList.length; ++j){
							if( dbPath.name.equals(dirFilterList[j])){
								l.setItemChecked( i, false );
								break;
							}
						}					
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Adds five items in display order: storage device, database refresh, small-file filter,
		// folder filter and version.
		if( menu == null )
			return super.onCreateOptionsMenu( menu );
		int order = 0;
		menu.add( MENU_GROUP_NONE, MENU_ID_STORAGE_DEVICE, order++, R.string.storage_device ).setIcon( R.drawable.storage_device_light );
		menu.add( MENU_GROUP_NONE, MENU_ID_REFRESH_DATABASE, order++, R.string.refresh_db ).setIcon( R.drawable.refresh_db );
		menu.add( MENU_GROUP_NONE, MENU_ID_FILTER_SMALL, order++, R.string.filter_small ).setIcon( R.drawable.filter_small );
		menu.add( MENU_GROUP_NONE, MENU_ID_FILTER_FOLDER, order++, R.string.filter_folder ).setIcon( R.drawable.filter_folder );
		menu.add( MENU_GROUP_NONE, MENU_ID_ABOUT, order++, R.string.version ).setIcon( R.drawable.about );
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		if( menu == null )
			return super.onPrepareOptionsMenu( menu );
		
		// The filter item's title names what a tap will do, based on the saved flag.
		MenuItem item = menu.findItem( MENU_ID_FILTER_SMALL );
		if( SysManager.getFilterSmallContent() )
			item.setTitle( R.string.cancel_filter_small );
		else
			item.setTitle( R.string.filter_small );
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The sort type before the action is kept so that only a real change resets the selection.
		DbFileArray.SortType oldSortType = mFileList.getSortType();
		
		switch(item.getItemId()){
		case MENU_ID_FILTER_SMALL:
			// The flag is flipped in SysManager and copied to the list, and the list is reloaded
			// only when it is ready.
			SysManager.setFilterSmallContent( !SysManager.getFilterSmallContent() );
			mFileList.setFilterSmallContent( SysManager.getFilterSmallContent() );
			if( mFileList.isReady() )
				storageDeviceChange( true );
			break;
		case MENU_ID_FILTER_FOLDER:		// filter folder
			if( mFileList.isReady() )
			{
				removeDialog( DIALOG_ID_FILTER_FOLDER );
				showDialog( DIALOG_ID_FILTER_FOLDER );
			}
			break;
		case MENU_ID_STORAGE_DEVICE:
			showDialog( DIALOG_ID_STORAGE_DEVICE );
			break;
		case MENU_ID_REFRESH_DATABASE:
			// A refresh of the current root is asked for only after a fill end for the selected
			// device; connect, sync start and SD removal clear the flag again.
			if(mIsDbIdle){
				WmtDBListener.refreshDb(mFileList.getRootPath());
			}
			break;
		case MENU_ID_ABOUT:
			aboutDialog();
			break;
			
		case MENU_ID_SORT_BY_NAME:
			mFileList.sortFiles( DbFileArray.SortType.BY_NAME );
			break;
		case MENU_ID_SORT_BY_DATE:
			mFileList.sortFiles( DbFileArray.SortType.BY_DATE );
			break;
		case MENU_ID_SORT_BY_COLOR:
			mFileList.sortFiles( DbFileArray.SortType.BY_COLOR );
			break;
		}

		// After a sort change the first item is selected and its page shown.
		if( oldSortType != mFileList.getSortType() )
		{
			mGrid.setSelected( 0 );
			mGrid.moveToSelectedPage( true );
			updateIcons();
		}
		
		return true;
	}
	
	/**
	 * The database version is a decimal number split into three parts by hundreds, tens and units:
	 * 123 shows as 1.2.3 and 1034 as 10.3.4.
	 */
	private void aboutDialog() {
		long databaseVersion = SysManager.getDatabaseVersion();
		
		Log.d(TAG, "********DATABASE VERSION IS " + databaseVersion);
		
		String aboutStr = String.format(getString(R.string.about_content), 
				getString(R.string.app_name), 
				Util.getPackageVersion(this), 
				String.format("%d.%d.%d", databaseVersion/100, databaseVersion % 100 / 10, databaseVersion % 10));
			
		View layout = LayoutInflater.from( this ).inflate( R.layout.about_alert, null );
		TextView tv = (TextView)layout.findViewById( R.id.message );
		tv.setText( aboutStr );
		
		new AlertDialog.Builder( this )
		.setTitle( R.string.version )
		.setView( layout )
		.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
		{
            @Override
			public void onClick( DialogInterface dialog, int which )
			{
				
			}
		}).show();
	}
	
	/**
	 * Sends a generic ACTION_VIEW for video content, with the list, start index, repeat and
	 * play-all flags as extras.
	 */
	public void startPlayList(ArrayList<String> mediaUrlList, int playingIndex, boolean isRepeat, boolean isPlayAll){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(mMediaList.get(0)),"video/*");	    
	    intent.putStringArrayListExtra(VIDEO_LIST, mediaUrlList);	    
	    intent.putExtra(VIDEO_CURRENT, playingIndex);
	    intent.putExtra(VIDEO_REPEAT, isRepeat);
	    intent.putExtra(VIDEO_PLAY_ALL, isPlayAll);
	    
	    startActivity(intent);
	}
	
	/**
	 * Copies the row ids into an int array and starts the activity named by the playback action
	 * with the list, start position and current root directory; a null or empty list starts
	 * nothing, and a failed start is only printed.
	 */
	public void startPlayRowIdList(ArrayList<Integer> mediaRowIdList,  int playingIndex, boolean isRepeat, boolean isPlayAll)
	{
		if( mediaRowIdList != null && mediaRowIdList.size() > 0 )
		{
			int[] rowIdList = new int[ mediaRowIdList.size() ];
			for( int i = 0; i < rowIdList.length; i++ )
			{
				rowIdList[i] = mediaRowIdList.get( i );
			}
			
			String StrDir = mFileList.getRootPath();
			Intent intent = new Intent("MusicPlayer.PLAYBACK_VIEWER");
			Bundle myBund = new Bundle();
			myBund.putIntArray( PLAYLIST, rowIdList );
			myBund.putInt( PLAYPOSITION, playingIndex );
			myBund.putString( PLAYLISTDIR, StrDir );

			intent.putExtras( myBund );

			Log.i( TAG, "startPlayRowIdList: RootDir="+StrDir+" count="+rowIdList.length); 
			
			try{
				startActivity( intent );
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	

	////////////////////////////////////////////////////////
	// implements SmoothGrid.Supplier
	////////////////////////////////////////////////////////
	@Override
	public int drawItem( Canvas canvas, Paint paint, Rect itemRect, int arrayIndex, int modeFlags )
	{
		// Draws one grid cell: the empty tile or the thumbnail from getThumb, then the selection
		// mark, then the check mark in multi-select mode; always returns 0.
		Rect dst = new Rect( itemRect );
		// Cells past the item count, and all cells before the first fill end, show the empty tile.
		if( (modeFlags & STATUS_NULL_CONTENT) != 0 || mDrawNull )
		{
			if(!bBgMusicSelected)
				canvas.drawBitmap(mItemNull, itemRect.left, itemRect.top, paint);
			else {
				// Picker cells stretch the item-sized top-left part of mItemNull into the cell.
				Rect rcSrc = new Rect(0, 0, mItemWidth, mItemHeight);
				canvas.drawBitmap(mItemNull, rcSrc, itemRect, paint);
			}
		}
		else
		{
			Bitmap bmp = getThumb( arrayIndex );
			if( bmp != null )
			{
				paint.setStyle( Paint.Style.FILL );
				// A tile larger than the cell is cropped around its centre: a 267x206 tile in a
				// 250x200 cell gives x 8 and y 3, so the source is (8,3)-(258,203). When both
				// offsets are zero or less the tile is moved right and down by half the gap.
				int x = (bmp.getWidth() - itemRect.width()) / 2;
				int y = (bmp.getHeight() - itemRect.height()) / 2;
				if( x > 0 || y > 0 )
				{
					Rect src = new Rect( x, y, dst.width() + x, dst.height() + y );
					canvas.drawBitmap( bmp, src, dst, paint );
				}
				else
					canvas.drawBitmap( bmp, itemRect.left-x, itemRect.top-y, paint );
			}
		}
		// Browse mode draws the frame 4 pixels left of the cell and 160 above its bottom; picker
		// mode tints the cell orange at alpha 130, then restores white and full alpha on the
		// shared paint.
		if( (modeFlags & STATUS_SELECTED) != 0 )
		{
			if(!bBgMusicSelected)
				canvas.drawBitmap(mItemSelectBox, itemRect.left-4, itemRect.top +itemRect.height()-160, mPaint);
			else
			{
	            synchronized (mPaint){
					mPaint.setColor(Color.rgb(238, 153, 0));
					mPaint.setStyle( Paint.Style.FILL );
					mPaint.setAlpha(130);
					canvas.drawRect(itemRect, mPaint);
					mPaint.setColor(Color.rgb(255, 255, 255));
					mPaint.setAlpha(255);
	            }
			}
		}
		// The check mark sits 190 pixels in from the left and 150 above the bottom of a marked
		// cell.
		if(mIsMultiSelect && mMultiSelectMap != null){
			Boolean selected = mMultiSelectMap.get(arrayIndex);
			if(selected != null && selected){
				canvas.drawBitmap(mItemChecked, itemRect.left+190, itemRect.bottom-150, mPaint);
			}
		}
		return 0;
	}

	@Override
	public int getCount()
	{		
		// The grid sees zero items until the list is ready and the first fill end has cleared
		// mDrawNull.
		return ( mFileList.isReady() && !mDrawNull  ) ? mFileList.getCount() : 0;
	}

	@Override
	public int itemWidth()
	{
		return mItemWidth;
	}

	@Override
	public int itemHeight()
	{
		return mItemHeight;
	}

	@Override
	public int onSelect( int selectedIndex )
	{
		if( bBgMusicSelected )    
		{        
			// Picker mode starts the preview after one second and asks for confirmation. Confirm
			// returns the path with result code 0, and either button or the back key stops the
			// preview.
			mTimer = new Timer();
			// A new timer is made for each pick and assigned before scheduling, because
			// ListenMusic returns early when mTimer is null.
			try{
				mTimer.schedule(new ListenMusic(), 1000, 1000);
			}catch(Exception e){
				Log.e(TAG, "Error timer", e);
			}
				        			
            new AlertDialog.Builder( this )
		     .setIcon(R.drawable.notice)
	         .setTitle(R.string.selecting)      
	         .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {  
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) { 
	               stopMusicListening();
	             }  
	         })   
		  	 .setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {  
		            @Override
					public void onClick(DialogInterface dialog, int whichButton) {   	                
		               stopMusicListening();
		               Bundle bundle = new Bundle();
		               bundle.putString(SELECTED_MUSIC, mFileList.getFileFullPath(mGrid.getSelected()));
		               Intent iIntent = new Intent();
		               iIntent.putExtras( bundle );
		               setResult(0, iIntent);
		               finish();
		            }  
		         } )  
	         .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
				public void onCancel(DialogInterface dialog) {
	               stopMusicListening();
	            }
	         })
	         .show(); 
		}else{
			// A tap flips the mark of that cell, an unmarked cell becomes marked, and only that
			// cell is repainted; nothing happens before the map exists.
			if(mIsMultiSelect){
				if (mMultiSelectMap != null){
					Boolean selected = mMultiSelectMap.get(selectedIndex);
					if(selected != null ){
						mMultiSelectMap.put(selectedIndex, !selected);
					}else{
						mMultiSelectMap.put(selectedIndex, true);
					}

					mGrid.invalidateItem(selectedIndex);
				}
			}else{
				// A plain tap queues every file in list order and starts playback at the tapped
				// index, with repeat and play-all set.
				if( mFileList.isReady() ){
					mMediaList.clear();
					mMediaRowIdList.clear();
					
					for( int i = 0; i < mFileList.getCount(); i++ ){
						mMediaList.add( mFileList.getFileFullPath(i) );
						mMediaRowIdList.add( (int)mFileList.getFileByIndex(i).rowId );
					}					
					startPlayRowIdList(mMediaRowIdList,  selectedIndex, true, true);
				}
			}
		}
		return 0;
	}
}
