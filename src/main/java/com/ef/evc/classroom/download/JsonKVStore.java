/*
 * The constructor loads the whole file into one JSONObject that every method shares under the
 * instance lock, and each change rewrites the full file.
 */
package com.ef.evc.classroom.download;

import com.ef.efekta.services.storage.KeyValueStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Key/value pairs kept as one JSON object in {@link #FILE_NAME} under the given directory,
 * written through on each change.
 */
public class JsonKVStore implements KeyValueStore {
    static final String FILE_NAME = "kvstore.json";

    private final File file;
    private final JSONObject values;

    public JsonKVStore(String dir) throws IOException, JSONException {
        File folder = new File(dir);
        folder.mkdirs();
        file = new File(folder, FILE_NAME);
        // A missing file starts an empty map; an existing but malformed file makes the constructor
        // throw JSONException.
        values = file.exists()
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
    }

    @Override
    public synchronized void save(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            // org.json reports a bad key as a checked JSONException; it is rethrown unchecked so
            // save keeps the interface's signature.
            throw new IllegalArgumentException(e);
        }
        write();
    }

    @Override
    public synchronized String get(String key) {
        // The null fallback makes an absent key return null, as KeyValueStore requires.
        return values.optString(key, null);
    }

    @Override
    public synchronized void remove(String key) {
        // Writes only when something was removed, so removing an absent key leaves the file
        // untouched.
        if (values.remove(key) != null) {
            write();
        }
    }

    private void write() {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(values.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed; the in-memory map keeps the change, so get still
            // returns the new value in this process.
            e.printStackTrace();
        }
    }
}
