/*
 * Minimal string-to-string storage contract, implemented by JsonKVStore over a single file.
 */
package com.ef.efekta.services.storage;

/**
 * Persistent string store. get returns null for a key that is not stored.
 */
public interface KeyValueStore {
    void save(String key, String value);

    String get(String key);

    void remove(String key);
}
