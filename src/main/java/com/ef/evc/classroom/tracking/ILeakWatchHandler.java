/*
 * Hook that receives objects to watch; what it does with them is left to the implementation.
 */
package com.ef.evc.classroom.tracking;

public interface ILeakWatchHandler {
    void watch(Object object);
}
