/*
 * Returns one shared object per equal key, usable as a lock. The first object passed for a key is
 * stored and handed back for every later equal key while that object stays reachable. Access goes
 * through synchronized methods because WeakHashMap is not thread-safe.
 */
package com.ef.efekta.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class MonitorManager {

    private WeakHashMap<Object, Object> weakCache = new WeakHashMap<Object, Object>() {
        @Override
        public Object get(Object key) {
            Object weakRef = super.get(key);
            // Values hold the key only weakly, so an entry does not keep its own key alive. On a
            // miss, the caller's key is stored and returned.
            Object ret = weakRef == null ? null : ((WeakReference<?>) weakRef).get();
            if (ret == null) {
                put(key, new WeakReference<Object>(key));
                ret = key;
            }
            return ret;
        }
    };

    private MonitorManager() {
    }

    public synchronized Object get(Object key) {
        return weakCache.get(key);
    }

    private static MonitorManager instance;

    public static synchronized MonitorManager getInstance() {
        if (instance == null) {
            instance = new MonitorManager();
        }
        return instance;
    }

}
