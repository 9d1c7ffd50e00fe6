/*
 * Builds and serves a filtered, sortable list of file records read from a database at the storage
 * root, along with that database's directory table. init opens the database, loads the
 * directories, and sorts them twice: once by dirId for binary lookup and once by name for
 * directory-order sorting. It then filters the files using the selected path, the excluded paths
 * and the small-content flag. Index-based getters read the resulting mFileList, whose order
 * sortFiles rearranges in place. Path and filter setters only take effect on the next init that
 * follows term.
 */
package com.gartalin.peacock.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DbFileArray {
	public static final String TAG = "DbFileArray";
	
	/**
	 * Error codes returned by init; only ERROR_UNKNOWN is produced in this class.
	 */
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_MEDIA_REMOVED = -2;
	public static final int ERROR_MEDIA_BAD_REMOVAL = -3;
	public static final int ERROR_MEDIA_CHECKING = -4;
	private static final int FILTER_THRESHOLD_FILE_SIZE = 128;	// ignore file if size < 128
	private static final int FILTER_THRESHOLD_MM_SIZE = 200;	// ignore file if (width or height) < 200
	private static final int FILTER_THRESHOLD_MM_DURATION = 5000; // ignore file if duration < 5000
	
	/**
	 * Static, so every instance shares the version of whichever database was opened most recently.
	 */
	public static long version = 0;
	
	public static enum SortType {
		NONE,
		BY_DATE,
		BY_NAME,
		BY_COLOR,
		BY_DIR,
	}
	
	private boolean mIsOpened;
	private StorageDatabase mDb;
	private StorageDatabase.DbFile mFileList[];
	private StorageDatabase.DbPath mPathsById[]; // sorted by dirId
	private StorageDatabase.DbPath mPathsByName[]; // sorted by name, ignoring case
	private String mFailedFile = "";
	private String mRootPath;
	private String mSelectedPath=null;
	private List<String> mExcludePath=new ArrayList<String>();
	private boolean mFilterSmallContent=false;
	private int mFileType = 0;
	private SortType mSortType=SortType.NONE;
		
	public long getDatabaseVersion() {
		return version;
	}
	
	public DbFileArray() {
		mDb = new StorageDatabase();
	}

	/**
	 * While the database is open this returns 0 without reloading, so callers must call term first
	 * to apply new paths or filters. Directories are loaded before filterFile runs because
	 * filterFile resolves path strings through mPathsById.
	 */
	public int init(int fileType) {
		if(mIsOpened)
			return 0;
		
		term();

		assert fileType == 1 || fileType == 3 || fileType == 2;
		
		mFileType = fileType; 
		// The root defaults to external storage only when none was set, so setRootPath must be
		// called before init to take effect.
		if(mRootPath==null){
			File root=Environment.getExternalStorageDirectory();
			mRootPath=root.toString();
		}
		mIsOpened = mDb.createDb(mRootPath + "/~peacock/peacock.db");

		if (mIsOpened) {
			
			version = mDb.getVersion();
			mPathsById = mDb.getAllPaths();

			try {
				if(mPathsById != null) {
					Arrays.sort(mPathsById, 0, mPathsById.length, new pathCompByDirId());
				}
			} catch (ClassCastException e) {
				Log.e(TAG, "sort error");
				return ERROR_UNKNOWN;
			}

			if(mPathsById != null) {
				// The clone shares its DbPath elements with mPathsById and only reorders them, by
				// name ignoring case.
				mPathsByName = mPathsById.clone();
				Arrays.sort(mPathsByName, 0, mPathsByName.length, new pathCompByDirName());
			}

			mFileList = filterFile(mDb.getAllFiles(fileType));
			Log.i("root dir", mRootPath);
			Log.i(TAG, "DB file = " + mRootPath + "/~peacock/peacock.db");
		} else {
			Log.i(TAG, "init failed\n");
		}

		return isReady() ? 0 : ERROR_UNKNOWN;		
	}
	
	/**
	 * Closes the database only if it was opened, so calling this twice or before init does nothing
	 * harmful.
	 */
	public int term() {
		mFileList = null;
		mPathsById = null;
		if(mIsOpened)
			mDb.closeDb();
		mIsOpened = false;
		return 0;
	}

	public void resetPath(){
		mRootPath=null;
		mSelectedPath=null;
		mExcludePath.clear();		
	}
	
	public void resetExcludePath(){
		mExcludePath.clear();
	}
	
	public void setRootPath(String path){
		if(path!=null){
			Log.i(TAG, "New Root Path = "+path + "\n");
		}
		mRootPath=path;
	}
	
	public String getRootPath(){
		return mRootPath;
	}
	
	public void addExcludePath(String path){
		if(path!=null){
			Log.i(TAG, "add exclude Path = "+path+"\n");
		}
		mExcludePath.add(path);
	}
	
	public void setFilterSmallContent(boolean b){
		mFilterSmallContent=b;
	}
	
	public boolean isFilterSmallContent(){
		return mFilterSmallContent;
	}
	
	public void setSelectedPath(String path){
		if(path!=null){
			Log.i(TAG, "New selected Path = "+path+"\n");
		}
		mSelectedPath=path;
	}
	
	public String getSelectedPath(){
		return mSelectedPath;
	}
	
	/**
	 * Returns 0 unless both tables were loaded, so a failed init reads as an empty list.
	 */
	public int getCount() {
		if (!mIsOpened 
				|| mPathsById == null
				|| mFileList == null) {
			return 0;
		} else {
			return mFileList.length;
		}
	}

	public int getDirCount(){
		if (!mIsOpened 
				|| mPathsById == null
				|| mFileList == null) {
			return 0;
		} else {
			return mPathsById.length;
		}	
	}
	
	public boolean isReady() {
		if (mIsOpened 
				&& mFileList != null
				&& mPathsById != null
				&& mRootPath != null)
			return true;

		return false; 
	}

	// Binary search in mPathsById, which is sorted by dirId
	public final StorageDatabase.DbPath getDirByDirid(long dirid) {
		int begin = 0;
		int end = mPathsById.length;
		
		int pos=0;
		
		for(int i = 0; i < 32 ; i++) {
			pos = begin + (end - begin) / 2;
			
			if(mPathsById[pos].dirId < dirid)
				begin = pos;
			else if(mPathsById[pos].dirId > dirid)
				end = pos;
			else
				break;			
		}
		
		if( mPathsById[pos].dirId == dirid){
			return mPathsById[pos];
		}else{
			// On a miss, the whole directory table is logged before null is returned.
			Log.i("getPathNameByDirid error:", "dirid="+dirid+"\n");
	        for(int i=0;i<mPathsById.length;i++){
	        	Log.i("dirid", i+"="+mPathsById[i].name+"dirid="+mPathsById[i].dirId+"\n");
	        }
			return null;	
		}
	};

	public final  String getPathNameByDirid(long dirid) {
		StorageDatabase.DbPath dir =getDirByDirid(dirid);
		if(dir!=null)
			return dir.name;
		else
			return mFailedFile;
	}

	/**
	 * No null check on the file, so index must be valid for the current mFileList.
	 */
	public final StorageDatabase.DbPath getDirByIndex(int index) {
		StorageDatabase.DbFile file = getFileByIndex(index);
		return getDirByDirid(file.dirId);
	}

	/**
	 * Returns the directory's position in name order, which is what fileCompByDir compares. An
	 * unknown dirid or a missing name table both yield 0.
	 */
	public final int getPathIndexByDirid(long dirid) {
		if(mPathsByName != null) {
			for(int i=0;i<mPathsByName.length;i++)
				if (mPathsByName[i].dirId == dirid)
					return i;
		}
		else
			return 0;

		Log.i("getPathIndexByDirid error:", "dirid="+dirid+"\n");
        for(int i=0;i<mPathsById.length;i++){
        	Log.i("dirid", i+"="+mPathsById[i].name+"dirid="+mPathsById[i].dirId+"\n");
        }
		return 0;
	};
	
	public final String getFileFullPath(int index) {
		if(!isReady() || (index<0 || index>=mFileList.length))
			return mFailedFile;
		else {
			if(mFileList[index].name != null){
				String path=getPathNameByDirid(mFileList[index].dirId);
				Log.i("getFileFullPath", "fileName ="+mRootPath+"/"+path+mFileList[index].name);
				// The directory name is joined directly to the file name, so any separator between
				// them must already be in the stored directory name.
				return mRootPath+"/"+ path +mFileList[index].name;
			}
			else
				return mFailedFile;
		}
	}

	public final String getFileName(int index) {
		if(!isReady() || (index<0 || index>=mFileList.length))
			return mFailedFile;
		else {
			if(mFileList[index].name != null)
				return mFileList[index].name;
			else
				return mFailedFile;
		}
	}

	public byte[] getThumbData(int index) {
		if(!isReady() || (index<0 || index>=mFileList.length))
			return null;
		else
			return mDb.getThumbData(mFileList[index].rowId);
	}

	/**
	 * Only an assert guards the index, so an invalid index fails with the array exception whenever
	 * assertions are disabled.
	 */
	public long getFileRowId(int index) {
		assert(index >= 0 && index < mFileList.length);
		return mFileList[index].rowId;
	}	
	
	public final StorageDatabase.DbFile getFileByIndex(int index) {
		if(!isReady() || (index<0 || index>=mFileList.length))
			return null;
		else
			return mFileList[index];
	}

	public final StorageDatabase.DbPath getDirByArrayIndex(int index) {
		if(!isReady() || (index<0 || index>=mPathsById.length))
			return null;
		else
			return mPathsById[index];
	}
	
	/**
	 * Exact, case-sensitive linear match on the stored name; returns -1 when there is no match or
	 * no table.
	 */
	public long getDirIdByPath(final String path) {
		
		if(mPathsById!=null){
			for(int i=0;i<mPathsById.length;i++){
				if(mPathsById[i].name.contentEquals(path)){
					return mPathsById[i].dirId;
				}
			}
			return -1;
		}else{
			return -1;
		}
	
	}

	/**
	 * Removes only the file on disk; mFileList and the database keep the entry. An invalid index
	 * gives the mFailedFile path, and its delete result decides ok.
	 */
	public int deleteFile(int index) {
		int ok = -1;
		if(!isReady())
			return ok;
		try {
			File f = new File(getFileFullPath(index));
			if(f != null) {
				if(f.delete())
					ok = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	
	/**
	 * Sorting in place changes which file each index refers to. mSortType is updated only after a
	 * successful sort, and NONE, a null list or an empty list return -1 with the order unchanged.
	 */
	public int sortFiles(SortType sortType) {
		int ok = -1;
						
		if (sortType == SortType.NONE || mFileList == null || mFileList.length == 0)
			return ok;
		
		try {
			switch(sortType) {
			case BY_COLOR:
				Arrays.sort(mFileList, 0, mFileList.length, new fileCompByColor());
				break;
			case BY_NAME:
				Arrays.sort(mFileList, 0, mFileList.length, new fileCompByName());
				break;
			case BY_DATE:
				Arrays.sort(mFileList, 0, mFileList.length, new fileCompByDate());
				break;
			case BY_DIR:
				Arrays.sort(mFileList, 0, mFileList.length, new fileCompByDir());
				break;
			default:
				break;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return ok;
		}
		
		mSortType = sortType;
		ok =0;
		return ok;		
	}
	
	public SortType getSortType() {
		return mSortType;
	}
	
	/**
	 * A file is kept only if it passes three checks: it lies in the selected directory (if one is
	 * set), its dirId is not in the excluded list, and it passes the size threshold for mFileType
	 * when small-content filtering is on. If mSelectedPath names no known directory, dirid stays
	 * -1 and the final condition rejects every file, giving an empty array.
	 */
	public StorageDatabase.DbFile[] filterFile(StorageDatabase.DbFile[] allfiles){
		
	    if (allfiles == null)
	    	return null;
	    
	    List<StorageDatabase.DbFile> filterList=new ArrayList<StorageDatabase.DbFile>() ;
	    
	    long dirid=-1;
	    
	    if(mSelectedPath!=null){
	    	dirid=getDirIdByPath(mSelectedPath);
	    }
	    
	    // Each excluded path is resolved to a dirId; a path that cannot be resolved becomes -1.
	    long exclude[]=new long[mExcludePath.size()];
	    
	    if(exclude==null)exclude=new long[]{-1};
	    
	    Log.i(TAG, "selected path = "+mSelectedPath+" id = "+dirid+"\n");
	    
	    if(mExcludePath.size()>0){
	    
	    	for(int i=0;i< exclude.length;i++){
	    		exclude[i]=getDirIdByPath(mExcludePath.get(i));
	    		if(exclude[i]>=0){
	    			Log.i(TAG, "ignore dir, id="+exclude[i]+" path="+getPathNameByDirid(exclude[i])+"\n");
	    		}
	    	}
	    	
	    } 
	    
	    for(int i=0;i< allfiles.length;i++){
	    	if(dirid<0 || dirid == allfiles[i].dirId){
	    		boolean bAllow=true;
	    		for(int j=0;j< exclude.length;j++){
	    			if(allfiles[i].dirId == exclude[j]){
	    				bAllow=false;
	    				break;
	    			}
	    		}
	    		// Thresholds depend on mFileType. Type 1 drops items under 200 in width or height,
	    		// so 640x150 is dropped. Type 3 drops durations under 5000. Type 2 drops sizes
	    		// under 128.
	    		if(mFilterSmallContent ){
			    	if( mFileType == 1 
			    			&& (allfiles[i].mmInfo.width<FILTER_THRESHOLD_MM_SIZE || allfiles[i].mmInfo.height<FILTER_THRESHOLD_MM_SIZE) ){
			    		bAllow=false;
			    	}
			    	if( mFileType == 3 
			    			&& allfiles[i].mmInfo.duration < FILTER_THRESHOLD_MM_DURATION ){
			    		bAllow=false;
			    	}
			    	if( mFileType == 2 
			    			&& allfiles[i].size < FILTER_THRESHOLD_FILE_SIZE ){
			    		bAllow=false;
			    	}
			    }	

	    		if(bAllow && (dirid>=0 || mSelectedPath==null) ){
	    			filterList.add(allfiles[i]);
	    		}
	    	}
	    }

	    if(filterList.size()<0) return null;    
	    
	    Log.i(TAG, "filter count = "+filterList.size()+"\n");
	    
		StorageDatabase.DbFile displayDbFiles []= new StorageDatabase.DbFile[filterList.size()];
		
		filterList.toArray(displayDbFiles);
		
		return displayDbFiles;
	}

	// Compare file by the name order of its dir
	private class fileCompByDir implements Comparator<StorageDatabase.DbFile> {
		@Override
		public int compare(StorageDatabase.DbFile left, StorageDatabase.DbFile right) {
			return getPathIndexByDirid(left.dirId) - getPathIndexByDirid(right.dirId);
		}
	}		

	private class fileCompByDate implements Comparator<StorageDatabase.DbFile> {
		@Override
		public int compare(StorageDatabase.DbFile left, StorageDatabase.DbFile right) {
			return left.captime - right.captime;
		}	
	}
	
	private class fileCompByColor implements Comparator<StorageDatabase.DbFile> {
		@Override
		public int compare(StorageDatabase.DbFile left, StorageDatabase.DbFile right) {
			return left.cbData.majorIndex - right.cbData.majorIndex;
		}
	}
	
	private class fileCompByName implements Comparator<StorageDatabase.DbFile> {
		@Override
		public int compare(StorageDatabase.DbFile left, StorageDatabase.DbFile right) {
			return left.name.compareToIgnoreCase(right.name);
		}	
	}


	private class pathCompByDirName implements Comparator<StorageDatabase.DbPath> {
		@Override
		public int compare(StorageDatabase.DbPath left, StorageDatabase.DbPath right) {
			return left.name.compareToIgnoreCase(right.name);
		}
	}

	
	// Compare dir by dirid
	private class pathCompByDirId implements Comparator<StorageDatabase.DbPath> {
		@Override
		public int compare(StorageDatabase.DbPath left, StorageDatabase.DbPath right) {
			return (int) (left.dirId - right.dirId);
		}
	}	

}
