/*
 * Keeps a fixed number of reusable objects that the subclass creates through genObject when a slot
 * is first used. checkOut hands out the first free slot and checkIn marks the matching slot free
 * again; when every slot is taken, checkOut returns a fresh object that no slot tracks.
 */
package com.gartalin.peacock.util;

import android.util.Log;

public abstract class StaticObjectPool<T> {
	public static final String TAG = "StaticObjectPool";
	protected int mCapacity;
	protected boolean[] mAvalible;
	protected Object[] mObject;

	public StaticObjectPool(int capacity) {
		this.mCapacity = capacity;
		this.mAvalible = new boolean[mCapacity];
		this.mObject = new Object[mCapacity];

		for (int i = 0; i < mAvalible.length; i++) {
			mAvalible[i] = true;
		}
	}

	@SuppressWarnings("unchecked")
	public T checkOut() {
		T t = null;

		// Scans from slot 0, so lower slots are reused first.
		for (int i = 0; i < mObject.length; i++) {
			if (mAvalible[i]) {
				if (mObject[i] == null) {
					mObject[i] = genObject();
				}

				mAvalible[i] = false;
				t = (T) mObject[i];
				return t;
			}
		}

		Log.i(TAG, "Pool is full, generate external Object.");
		t = genObject();

		return t;
	}

	public void checkIn(T t) {
		if (t == null) {
			Log.i(TAG, "check in null object.\n");
			return;
		}

		for (int i = 0; i < mObject.length; i++) {
			// Matching uses equals, so an object from outside the pool changes no flag.
			if (t.equals(mObject[i])) {
				mAvalible[i] = true;
				return;
			}
		}
	}

	/**
	 * Objects already checked out are no longer tracked afterwards, so checking them in does
	 * nothing.
	 */
	public void clear() {
		for (int i = 0; i < mObject.length; i++) {
			mObject[i] = null;
			mAvalible[i] = true;
		}
	}

	public abstract T genObject();
}
