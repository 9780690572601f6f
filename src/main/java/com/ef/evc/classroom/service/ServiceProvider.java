/*
 * Lazily creates and caches process-wide services: a connectivity service on the application
 * context, an unzip service, and the shared executor that both of them run work on. Every getter
 * is synchronized on the class, so concurrent first calls create one instance.
 */
package com.ef.evc.classroom.service;

import android.content.Context;

import com.ef.evc.classroom.ClassroomContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ServiceProvider {

    private static UnzipService unzipService;

    private static IConnectivityService connectivityService;

    private static ExecutorService executorService;

    public static synchronized UnzipService getUnzipService(){
        if (unzipService==null){
            unzipService =new UnzipService(getExecutorService());
        }
        return unzipService;
    }

    public static synchronized IConnectivityService getConnectivityService(){
        if (connectivityService == null){
            connectivityService = new AndroidConnectivityService(getContext());
        }
        return connectivityService;
    }
    public static Context getContext(){
        return ClassroomContext.getApplicationContext();
    }

    public static synchronized ExecutorService getExecutorService(){
        // A pool that has been shut down is replaced with a fresh one on the next call.
        if (executorService==null||executorService.isShutdown()){
            // The cached pool reuses idle threads and creates new ones on demand with no upper
            // bound. Its threads run at minimum priority and take their names from
            // Thread.toString().
            executorService = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("CommonThread#"+thread.toString());
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
        }
        return executorService;
    }
}
