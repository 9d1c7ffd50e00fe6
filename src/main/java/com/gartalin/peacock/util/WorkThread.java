/*
 * Runs queued requests one at a time on its own thread, oldest first. addReq appends a request and
 * wakes the loop. An empty queue makes the loop wait up to one second before checking again. A
 * request whose isCancelled is true gets cancel instead of execute. doExit ends the loop once the
 * current request or wait finishes, and the queue is then cleared.
 */
package com.gartalin.peacock.util;

import java.util.ArrayList;
import java.util.List;

public class WorkThread extends Thread {
    private volatile boolean mStop = false;
    private volatile boolean mPause = false;
    private List<WorkReq> mList = new ArrayList<WorkReq>();
    
    @Override
    public void run() {
        while (!mStop) {
            while (mPause);
            WorkReq req = null;
            synchronized (mList) {
                if (!mList.isEmpty()) {
                    req = mList.get(0);
                    mList.remove(0);
                }
            }
            if (req != null) {
                if (req.isCancelled()) {
                    req.cancel();
                } else {
                    req.execute();
                }
            } else {
                try {
                    synchronized(mList) {
                        mList.wait(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //do some work before exit
        synchronized (mList) {
            mList.clear();
        }
    }
    
    public void pause(boolean pause) {
        mPause = pause;
    }
     
    public void doExit() {
        mStop = true;
    }

    public void addReq(WorkReq req) {
        synchronized (mList) {
            mList.add(req);
            mList.notify();
        }
    }
    
    public void clearReqList() {
        synchronized (mList) {
            // Every pending request is told to cancel before the queue is emptied.
            for (int i = 0; i < mList.size(); i++) {
                WorkReq req =  mList.get(i);
                req.cancel();
            }
            mList.clear();
            mList.notify();
        }
    }
}
