/*
 * Single-method callback that delivers connection statistics for one stats request.
 */
package com.ef.fmwrapper.listeners;

import com.ef.fmwrapper.model.MediaStats;

/**
 * Receives connection stats, or null when there is no connection.
 */
public interface MediaStatsCallback {
    void invoke(MediaStats stats);
}
