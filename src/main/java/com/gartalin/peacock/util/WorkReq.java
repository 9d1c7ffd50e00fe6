/*
 * Do-nothing request: never cancelled; cancel and execute do nothing.
 */
package com.gartalin.peacock.util;

public class WorkReq implements WorkReqCanceller {
    public boolean isCancelled() {
        return false;
    }
    
    public void cancel() {}
    
    public void execute() {}
}
