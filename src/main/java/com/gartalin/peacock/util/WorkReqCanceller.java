/*
 * Lets a queued request report cancellation and be told to cancel.
 */
package com.gartalin.peacock.util;

public interface WorkReqCanceller {
    
    public boolean isCancelled();
    
    public void cancel();
}
