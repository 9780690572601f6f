/*
 * Network gate checked before each url; false ends the running task as cancelled.
 */
package com.ef.efekta.services.download;

/**
 * Asked before each download whether the network may be used for it.
 */
public interface DownloadEnabledStrategy {
    boolean isNetworkAvailableForDownloading();
}
